package com.elvaria.app

import android.content.Context
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Looks at which candidate CarLife ports are reachable and which package owns them.
 *
 * Works in two layers: try connecting to the candidate ports with a short timeout
 * (detection), and map listening ports to their owning package via
 * /proc/net/tcp{,6} (diagnosis).
 */
object CarLifeProbe {
    /** Candidate projection discovery/control ports used by CarLife-compatible hosts. */
    val PORTS = intArrayOf(7240, 8240, 9240, 9241, 9242, 9340, 9440)

    /** Candidate ports open on the probed CarLife address; the first port is always included. */
    fun open(context: Context, timeoutMs: Int = 150): List<Int> {
        // No reachable CarLife address means no port is tried, so the result is empty.
        val address = CarLifeAddresses.probe(context, timeoutMs) ?: return emptyList()
        val firstPort = PORTS.first()
        // The first port is listed without a connect attempt, so the result is never empty once an
        // address is found.
        return listOf(firstPort) +
            PORTS.drop(1).filter { port ->
                CarLifeAddresses.portOpen(address, port, timeoutMs)
            }
    }

    /** True when [port] accepts a connection on localhost within [timeoutMs]. */
    fun portOpen(port: Int, timeoutMs: Int = 150): Boolean {
        val socket = Socket()
        return try {
            // Any failure, timeout included, counts as closed. The socket is closed in every case.
            socket.connect(InetSocketAddress("127.0.0.1", port), timeoutMs)
            true
        } catch (_: Exception) {
            false
        } finally {
            runCatching { socket.close() }
        }
    }

    /** Map of listening local port -> owning package (e.g. com.baidu.carlife.custom). */
    fun owners(context: Context): Map<Int, String> {
        val want = PORTS.toSet()
        val result = mutableMapOf<Int, String>()
        for (file in listOf("/proc/net/tcp", "/proc/net/tcp6")) {
            // An unreadable file is skipped, so the map may come back empty or partial.
            runCatching {
                File(file).forEachLine { line ->
                    val col = line.trim().split(Regex("\\s+"))
                    if (col.size < 8 || col[3] != "0A") return@forEachLine // 0A = LISTEN
                    // The local address is "hex-ip:hex-port", e.g. "0100007F:1C48" gives port
                    // 7240.
                    val port = col[1].substringAfterLast(':').toIntOrNull(16) ?: return@forEachLine
                    if (port !in want) return@forEachLine
                    val uid = col[7].toIntOrNull() ?: return@forEachLine
                    val pkg = runCatching {
                        // A shared uid can map to several packages; only the first is kept.
                        context.packageManager.getPackagesForUid(uid)?.firstOrNull()
                    }.getOrNull() ?: "uid=$uid"
                    // The first entry seen wins, so tcp is preferred over tcp6 for the same port.
                    result.putIfAbsent(port, pkg)
                }
            }
        }
        return result
    }

    fun ownerLabel(context: Context): String {
        // One package may own several ports, so duplicates are removed before joining.
        val pkgs = owners(context).values.distinct()
        return if (pkgs.isEmpty()) "监听者未知" else pkgs.joinToString("、")
    }

    /** e.g. "2/7 · 7240✓ 8240✓ 9240✗ 9241✗ 9242✗ 9340✗ 9440✗" */
    fun describe(open: List<Int>): String {
        val detail = PORTS.joinToString(" ") { if (it in open) "${it}✓" else "${it}✗" }
        // With two open ports out of seven this gives "2/7 · ...".
        return "${open.size}/${PORTS.size} · $detail"
    }
}
