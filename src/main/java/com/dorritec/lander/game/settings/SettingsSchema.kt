/*
 * Bundles the setting categories with the list of field descriptions.
 */
package com.dorritec.lander.game.settings

data class SettingsSchema(
    val categories: List<SettingsCategory>,
    val fields: List<SettingField>,
)
