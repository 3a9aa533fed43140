/*
 * Builds a list key from a server's ip, name and index, so servers sharing an ip and name still
 * get distinct keys.
 */
package com.dorritec.lander.ui

import com.dorritec.lander.net.GameServer

internal object ServerItemKey : (Int, GameServer) -> String {
    override fun invoke(index: Int, server: GameServer): String =
        "server-${server.ip}-${server.name}-${index}"
}
