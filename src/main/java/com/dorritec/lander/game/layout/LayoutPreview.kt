package com.dorritec.lander.game.layout

import java.io.File

/**
 * 预览用的快照：解析后的布局文档 + 本地贴图文件。
 *
 * textureOverrides 是 texture name → 本地文件的映射。
 */
data class LayoutPreview(
    val document: LayoutDocument,
    val textureOverrides: Map<String, File>,
)
