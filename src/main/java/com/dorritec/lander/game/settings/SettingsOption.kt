/*
 * Pairs an option's stored string value with its title.
 */
package com.dorritec.lander.game.settings

data class SettingsOption(
    val value: String,
    val title: String,
)
