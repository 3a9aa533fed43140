package com.dorritec.lander.game.layout

/** 布局快照：当前主布局 + 本地布局列表 + 显示名。 */
data class LayoutSnapshot(
    val document: LayoutDocument,
    val locals: List<LocalLayout>,
    val currentName: String = "当前布局",
)
