/*
 * Preset metadata value; description defaults to empty, and builtIn must be given explicitly.
 */
package com.dorritec.lander.game.settings

data class GamePreset(
    val id: String,
    val name: String,
    val builtIn: Boolean,
    val description: String = "",
)
