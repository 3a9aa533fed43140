package com.dorritec.lander.game.layout

/**
 * 一份布局文档：按钮列表 + 关键参数。
 *
 * @param buttons         按钮列表
 * @param aspectRatio     画面宽高比，默认 16:9
 * @param preserved       原样保留的字符串
 * @param automaticAspect 是否自动确定宽高比
 */
data class LayoutDocument(
    val buttons: List<LayoutButton>,
    val aspectRatio: Float = 16f / 9f,
    val preserved: List<String> = emptyList(),
    val automaticAspect: Boolean = false,
)
