/*
 * Value that pairs a title with a command, with the texture empty by default.
 */
package com.dorritec.lander.ui

data class LayoutEditorAction(val title: String, val command: String, val texture: String = "")
