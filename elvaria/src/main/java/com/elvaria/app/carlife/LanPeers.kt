package com.elvaria.app.carlife

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Finds the phone on the local network using nothing but the route table and
 * plain TCP connects.
 *
 * Two complementary strategies:
 *
 * 1. Ask the active network's routes for an IPv4 gateway; on a phone's own hotspot
 *    the gateway is the phone.
 *
 * 2. Sweep the local /24 networks for a listener on [CMD_PORT]. This finds the phone
 *    even when it is not the gateway.
 */
object LanPeers {
    private const val PROBE_TIMEOUT_MS = 260
    private const val SCAN_THREADS = 48

    /** The local CarLife command port a handset listens on. */
    const val CMD_PORT = 7240

    /** The first IPv4 gateway among the active network's routes, read from the
     *  connectivity manager. Null if there is none. */
    fun gateway(ctx: Context): String? = try {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val link: LinkProperties? = cm?.activeNetwork?.let { cm.getLinkProperties(it) }
        link?.routes
            ?.mapNotNull { it.gateway as? Inet4Address }
            ?.firstOrNull { !it.isAnyLocalAddress && it.hostAddress != null }
            ?.hostAddress
    } catch (t: Throwable) { AppLog.w("LanPeers", "Cannot read the default gateway: ${t.javaClass.simpleName}"); null }

    /** The IPv4 addresses of non-loopback interfaces that could plausibly be our LAN. */
    fun localV4(): List<Inet4Address> = buildList {
        try {
            for (ni in NetworkInterface.getNetworkInterfaces()) {
                // Interfaces that are down, loopback, or named like cellular links are never
                // swept.
                if (!ni.isUp || ni.isLoopback || isCellular(ni.name)) continue
                for (a in ni.inetAddresses) {
                    if (a is Inet4Address && !a.isLoopbackAddress) add(a)
                }
            }
        } catch (t: Throwable) { AppLog.w("LanPeers", "Cannot enumerate interfaces: ${t.javaClass.simpleName}") }
    }

    /** Cellular / CLAT interfaces we never sweep. */
    private fun isCellular(name: String?): Boolean {
        if (name == null) return false
        return name.startsWith("rmnet") || name.startsWith("ccmni") ||
               name.startsWith("pdp") || name.startsWith("clat") || name.startsWith("dummy")
    }

    /** True when something accepts a TCP connect to [host]:[port] within the timeout. */
    fun open(host: String, port: Int, timeoutMs: Int = PROBE_TIMEOUT_MS): Boolean {
        return try {
            // The socket is always closed. Any failure, whether refused, timed out or unreachable,
            // counts as closed.
            Socket().use { s -> s.connect(InetSocketAddress(host, port), timeoutMs); true }
        } catch (_: Throwable) { false }
    }

    /** True when [port] cannot be bound on this device, i.e. it is already taken. */
    fun listening(port: Int): Boolean = try {
        // Any bind failure, including a permission error, reports the port as taken. So true does
        // not prove a listener is there.
        ServerSocket().use { s ->
            s.reuseAddress = true
            s.bind(InetSocketAddress("0.0.0.0", port), 1)
            false
        }
    } catch (_: Throwable) {
        true
    }

    /** Sweep every host on the local networks for an open [port]. Bounded by the
     *  thread pool and [PROBE_TIMEOUT_MS]; stops waiting once [alive] turns false.
     *  Returns the responders in the order they answered. */
    fun scan(port: Int = CMD_PORT, alive: () -> Boolean = { true }): List<String> {
        val targets = candidates()
        if (targets.isEmpty()) return emptyList()
        val hits = ConcurrentLinkedQueue<String>()
        // Daemon threads, so probes still running cannot keep the process alive.
        val pool = Executors.newFixedThreadPool(SCAN_THREADS) { r ->
            Thread(r, "carlife-scan").apply { isDaemon = true }
        }
        // One count per target, decremented in finally so a probe that throws still counts.
        val done = CountDownLatch(targets.size)
        try {
            for (host in targets) {
                pool.execute {
                    // alive is checked before each probe, so queued probes skip the connect once
                    // the caller stops.
                    try { if (alive() && open(host, port)) hits.add(host) } finally { done.countDown() }
                }
            }
            // Wait for the probes, but stop waiting as soon as the caller is no longer alive.
            while (!done.await(200, TimeUnit.MILLISECONDS)) {
                if (!alive()) break
            }
        } catch (t: Throwable) {
            AppLog.w("LanPeers", "Scan failed: ${t.javaClass.simpleName}")
        } finally {
            // Queued probes are dropped and running ones interrupted; hits found so far are still
            // returned.
            pool.shutdownNow()
        }
        return ArrayList(hits).also {
            AppLog.i("LanPeers", "Scanned ${targets.size} addresses on port $port -> ${it.ifEmpty { "nothing" }}")
        }
    }

    /** Every host address on every site-local /24, excluding our own. */
    private fun candidates(): List<String> = buildSet {
        for (a in localV4()) {
            // The sweep assumes a /24 network whatever the real netmask is.
            if (!a.isSiteLocalAddress) continue            // skip link-local / public
            val b = a.address
            if (b.size != 4) continue
            val prefix = "${b[0].toInt() and 0xFF}.${b[1].toInt() and 0xFF}.${b[2].toInt() and 0xFF}."
            val self = a.hostAddress
            // Skips .0 and .255. The set removes duplicates when interfaces share a prefix. One
            // /24 is about 254 probes, or roughly six rounds of 48 at 260 ms each.
            for (host in 1..254) {
                val candidate = prefix + host
                if (candidate != self) add(candidate)
            }
        }
    }.toList()
}
