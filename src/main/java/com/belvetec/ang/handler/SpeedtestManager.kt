/*
 * Estimates the latency to a host as the time in milliseconds that one TCP connect takes.
 */
package com.belvetec.ang.handler

import java.net.InetSocketAddress
import java.net.Socket

object SpeedtestManager {

    /**
     * Blocks for up to 3 s, so call it off the main thread. Returns -1 when the connection fails.
     */
    fun tcping(domain: String, port: Int): Long {
        return try {
            // The clock starts before InetSocketAddress resolves the name, so DNS lookup time is
            // part of the result.
            val start = System.nanoTime()
            Socket().use { it.connect(InetSocketAddress(domain, port), 3000) }
            (System.nanoTime() - start) / 1_000_000
        } catch (e: Exception) {
            -1
        }
    }
}
