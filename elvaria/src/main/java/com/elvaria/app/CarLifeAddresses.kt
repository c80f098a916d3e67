/*
 * Collects the device's own IPv4 addresses from Wi-Fi networks and Wi-Fi-named interfaces, then
 * finds the first one that accepts a TCP connection on the command port. probe calls candidates,
 * then tries portOpen on each address in order. isWifiInterface and usableIpv4 filter along the
 * way, and no state is kept between calls.
 */
package com.elvaria.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.Collections

/**
 * Enumerates the host's own IPv4 addresses that could carry a CarLife
 * connection, then probes which is actually reachable.
 */
object CarLifeAddresses {
    const val CMD_PORT = 7240

    /**
     * Caps the candidate list, so probe makes at most four connection attempts, each bounded by
     * its timeout.
     */
    private const val MAX = 4

    fun candidates(context: Context): List<String> {
        // Any exception from the connectivity service gives an empty list instead of failing the
        // whole lookup.
        val fromNetworks = runCatching {
            val cm = context.getSystemService(ConnectivityManager::class.java) ?: return@runCatching emptyList()
            cm.allNetworks
                .filter { cm.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true }
                .flatMap { cm.getLinkProperties(it)?.linkAddresses ?: emptyList() }
                .mapNotNull { (it.address as? Inet4Address)?.hostAddress }
        }.getOrDefault(emptyList())
        val fromInterfaces = runCatching {
            Collections.list(NetworkInterface.getNetworkInterfaces())
                .filter { it.isUp && !it.isLoopback && isWifiInterface(it.name) }
                .flatMap { Collections.list(it.inetAddresses) }
                .mapNotNull { (it as? Inet4Address)?.hostAddress }
        }.getOrDefault(emptyList())
        // Loopback always comes first, so a listener on the device itself wins. Addresses found by
        // both routes collapse before the cap applies.
        return (listOf("127.0.0.1") + fromNetworks + fromInterfaces)
            .filter(::usableIpv4).distinct().take(MAX)
    }

    fun probe(context: Context, timeoutMs: Int = 180): String? =
        candidates(context).firstOrNull { portOpen(it, CMD_PORT, timeoutMs) }

    /**
     * Returns true only when the connect finishes within timeoutMs; a refusal, a timeout or a bad
     * host all give false.
     */
    fun portOpen(host: String, port: Int, timeoutMs: Int = 180): Boolean {
        val socket = Socket()
        return try {
            socket.tcpNoDelay = true
            socket.connect(InetSocketAddress(host, port), timeoutMs)
            true
        } catch (_: Exception) {
            false
        } finally {
            // Close failures do not change the probe result.
            runCatching { socket.close() }
        }
    }

    fun isWifiInterface(name: String): Boolean {
        val value = name.lowercase()
        return value.startsWith("wlan") || value.startsWith("p2p") ||
            value.startsWith("swlan") || value.startsWith("wifi") || value.matches(Regex("ap\\d+"))
    }

    private fun usableIpv4(address: String): Boolean {
        if (address == "127.0.0.1") return true
        val parts = address.split('.')
        if (parts.size != 4) return false
        val values = parts.map { part ->
            if (part.isEmpty() || part.any { it !in '0'..'9' }) return false
            part.toIntOrNull()?.takeIf { it in 0..255 } ?: return false
        }
        return values[0] == 10 ||
            (values[0] == 172 && values[1] in 16..31) ||
            (values[0] == 192 && values[1] == 168) ||
            (values[0] == 169 && values[1] == 254) ||
            (values[0] == 100 && values[1] in 64..127)
    }
}
