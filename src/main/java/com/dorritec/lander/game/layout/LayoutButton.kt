package com.dorritec.lander.game.layout

/**
 * 布局中的一个按钮块。
 *
 * 字段全部 val + 数据类，想改一个再生成新的副本。
 *
 * @param id       按钮 id
 * @param name     按钮名字
 * @param texture  按钮使用的贴图
 * @param command  按钮绑定的指令
 * @param x1,y1    按钮矩形的一个角
 * @param x2,y2    按钮矩形的对角
 * @param red,...  按钮着色，默认 255
 * @param flags    按位行为开关，默认 0
 * @param aspect   按钮纵横比，默认 0f
 */
data class LayoutButton(
    val id: String,
    val name: String,
    val texture: String,
    val command: String,
    val x1: Float,
    val y1: Float,
    val x2: Float,
    val y2: Float,
    val red: Int = 255,
    val green: Int = 255,
    val blue: Int = 255,
    val alpha: Int = 255,
    val flags: Int = 0,
    val aspect: Float = 0f,
)
