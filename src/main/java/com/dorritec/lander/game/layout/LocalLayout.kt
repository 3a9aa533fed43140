/*
 * Plain value for a layout with an id and name; builtIn defaults to false.
 */
package com.dorritec.lander.game.layout

data class LocalLayout(
    val id: String,
    val name: String,
    val builtIn: Boolean = false,
)
