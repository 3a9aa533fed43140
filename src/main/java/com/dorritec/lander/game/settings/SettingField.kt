/*
 * Describes one setting as plain data: id, category, title, description, type, optional numeric
 * bounds and step, options and default value.
 */
package com.dorritec.lander.game.settings

data class SettingField(
    val id: String,
    val category: String,
    val title: String,
    val description: String,
    val type: String,
    val min: Double? = null,
    val max: Double? = null,
    val step: Double? = null,
    val options: List<SettingsOption> = emptyList(),
    val defaultValue: String,
)
