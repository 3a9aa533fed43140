package com.dorritec.lander

// 游戏服务器
data class GameServer(
    val name: String,
    val players: Int,
    val maxPlayers: Int,
    val map: String,
    val online: Boolean,
    val ip: String,
    val allowCheat: Boolean
)
