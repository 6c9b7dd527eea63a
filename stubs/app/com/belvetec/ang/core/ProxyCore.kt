// Stand-in for the device's tunnel and proxy core, which is not rebuilt here. It "runs" when the
// config parses and the node's address:port accepts a TCP connection, and fails otherwise; it
// carries no traffic.
package com.belvetec.ang.core

import com.google.gson.JsonParser
import java.net.InetSocketAddress
import java.net.Socket

object ProxyCore {

    /** Blocking: call it off the main thread. */
    fun start(config: String): Boolean = runCatching {
        val obj = JsonParser.parseString(config).asJsonObject
        Socket().use { it.connect(InetSocketAddress(obj.get("address").asString, obj.get("port").asInt), 3000) }
    }.isSuccess

    /** The stand-in holds no tunnel, so there is nothing to tear down. */
    fun stop() = Unit
}
