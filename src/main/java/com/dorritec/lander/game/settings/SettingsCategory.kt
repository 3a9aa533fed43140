package com.dorritec.lander.game.settings

/** One group of the settings schema: its id, which fields name as their category, and its title. */
data class SettingsCategory(
    val id: String,
    val title: String,
)
