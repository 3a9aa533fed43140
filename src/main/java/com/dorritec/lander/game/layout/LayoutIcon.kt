package com.dorritec.lander.game.layout

import java.io.File

/**
 * 图标引用（icon ref）和对应本地预览文件的配对。
 */
data class LayoutIcon(
    val ref: String,
    val previewFile: File,
)
