/*
 * The log line and the route both come from the first network whose capabilities report Wi-Fi
 * transport, read through its LinkProperties. describe tolerates missing link data and prints 无
 * for empty parts. current and from throw IllegalStateException with a readable message for each
 * missing piece: the service, network, link, IPv4 address or gateway.
 */
package com.elvaria.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import java.net.Inet4Address

/** The dashboard route over Wi-Fi: the phone's own IPv4 address and the network's default gateway. */
object WifiRoute {
    private fun networks(context: Context): ConnectivityManager =
        context.getSystemService(ConnectivityManager::class.java) ?: throw IllegalStateException("系统没有网络服务")

    /**
     * Takes the first Wi-Fi network in the order allNetworks returns them; other transports are
     * skipped.
     */
    @Suppress("DEPRECATION")
    private fun wifi(context: Context): Network? = networks(context).let { manager ->
        manager.allNetworks.firstOrNull {
            manager.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        }
    }

    /** One line about the current Wi-Fi, for the log. */
    fun describe(context: Context): String {
        val network = wifi(context) ?: return "当前 Wi-Fi：无"
        val link = networks(context).getLinkProperties(network) ?: return "当前 Wi-Fi：$network（无链路信息）"
        // Only default routes count as gateways.
        val gateway = link.routes.filter { it.isDefaultRoute }.mapNotNull { it.gateway?.hostAddress }
        return "当前 Wi-Fi：${link.interfaceName ?: "?"} · 地址 " +
            link.linkAddresses.joinToString("、") { it.toString() }.ifEmpty { "无" } +
            " · 网关 " + gateway.joinToString("、").ifEmpty { "无" }
    }

    /** The route over the Wi-Fi network now joined; throws with a readable message when none serves. */
    fun current(context: Context): Route =
        from(context, wifi(context) ?: throw IllegalStateException("当前没有连接 Wi-Fi：请先加入仪表热点"))

    fun from(context: Context, network: Network): Route {
        val link = networks(context).getLinkProperties(network)
            ?: throw IllegalStateException("读不到 Wi-Fi 的链路信息")
        // The first IPv4 address wins; IPv6 addresses are skipped.
        val local = link.linkAddresses.map { it.address }.filterIsInstance<Inet4Address>().firstOrNull()
            ?: throw IllegalStateException("Wi-Fi 没有 IPv4 地址")
        val gateway = link.routes.filter { it.isDefaultRoute }.map { it.gateway }
            .filterIsInstance<Inet4Address>().firstOrNull { !it.isAnyLocalAddress }
            ?: throw IllegalStateException("Wi-Fi 没有 IPv4 网关")
        // Falls back to wlan0 when the link reports no interface name.
        return Route("Wi-Fi", link.interfaceName ?: "wlan0", local, gateway, network)
    }
}
