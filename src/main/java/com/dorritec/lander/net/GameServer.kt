/*
 * Holds one game server's listing: name, player counts, map, address, flags.
 */
package com.dorritec.lander.net

data class GameServer(
    val name: String,
    val players: Int,
    val maxPlayers: Int,
    val map: String,
    val online: Boolean,
    val ip: String,
    val allowCheat: Boolean
)
