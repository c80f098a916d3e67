/*
 * Requests a Wi-Fi network limited to the SSID in a QrWifi.Wifi, using WifiNetworkSpecifier on
 * Android 10 and later, and hands the Network to the caller once it has a non-loopback IPv4
 * address. connect checks the input, builds the request, calls disconnect to drop any earlier
 * registration, then keeps the ConnectivityManager and the new callback in object-wide fields.
 * Only one request is tracked at a time, so a later connect or disconnect unregisters the previous
 * one. requiredPermission and hasPermission let the caller check the runtime permission before
 * connecting.
 */
package com.elvaria.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import java.net.Inet4Address

/**
 * 让本机的 Wi-Fi 连上二维码里的热点。
 *
 * 用 Android 10+ 的 WifiNetworkSpecifier 向系统申请一个只针对指定 SSID、
 * 不要求 NET_CAPABILITY_INTERNET 的 Wi-Fi 网络请求；该网络拿到 IPv4 地址后
 * 通过 onReady 把 Network 交给调用方。
 *
 * 连不上时系统回调 onUnavailable，届时报"连接超时"。
 */
object WifiConnector {
    /**
     * These two fields are set together in connect and cleared together in disconnect; an
     * unregister happens only when both are non-null.
     */
    private var manager: ConnectivityManager? = null
    private var callback: ConnectivityManager.NetworkCallback? = null

    /** 连接 Wi-Fi 需要的运行时权限。null 表示系统版本低于 Android 10。 */
    fun requiredPermission(): String? = when {
        // Android 13 and later check NEARBY_WIFI_DEVICES, and Android 10 to 12 check fine
        // location.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> Manifest.permission.NEARBY_WIFI_DEVICES
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> Manifest.permission.ACCESS_FINE_LOCATION
        else -> null
    }

    fun hasPermission(context: Context): Boolean {
        // Below Android 10 there is no permission to check, so the result is false, matching
        // connect refusing on those versions.
        val p = requiredPermission() ?: return false
        return ContextCompat.checkSelfPermission(context, p) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * 发起连接。onReady 在网络拿到非回环 IPv4 地址后回调一次。
     * onFailure 带人话原因，供界面显示。成功发起返回 true（不代表已连上）。
     */
    fun connect(
        context: Context,
        wifi: QrWifi.Wifi,
        onReady: (Network) -> Unit,
        onFailure: (String) -> Unit,
        lostNetwork: (Network) -> Unit,
    ): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            onFailure("Android 10 以下不能扫码直连：请先在系统 Wi-Fi 里加入 ${wifi.ssid}")
            return false
        }
        if (wifi.auth == "WEP") {
            onFailure("系统 API 不支持用二维码连 WEP 热点：请在系统 Wi-Fi 里手动加入 ${wifi.ssid}")
            return false
        }
        // Open networks skip this check; for the others a 7-character password fails and 8 to 63
        // characters pass, the WPA passphrase length range.
        if (!wifi.isOpen && wifi.password.length !in 8..63) {
            onFailure("二维码里的 Wi-Fi 密码长度不合法")
            return false
        }
        val cm = context.getSystemService(ConnectivityManager::class.java)
        if (cm == null) { onFailure("系统没有 ConnectivityManager"); return false }

        val requestResult = runCatching {
            val builder = WifiNetworkSpecifier.Builder().setSsid(wifi.ssid)
            // Any other auth value, such as an open network, sets no passphrase on the specifier.
            when (wifi.auth) {
                // 标 WPA3 就按 SAE 连
                "WPA3" -> builder.setWpa3Passphrase(wifi.password)
                "WPA" -> builder.setWpa2Passphrase(wifi.password)
            }
            val specifier: WifiNetworkSpecifier = builder.build()
            NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .setNetworkSpecifier(specifier)
                .build()
        }
        // Any exception from either builder becomes an onFailure message instead of propagating to
        // the caller.
        val request = requestResult.getOrElse { e ->
            onFailure("二维码里的 Wi-Fi 参数系统不接受：${e.message ?: e::class.java.simpleName}")
            return false
        }

        // The previous callback is unregistered before the new one is stored, so only the latest
        // request stays registered.
        disconnect()
        manager = cm

        // This flag makes onReady fire at most once, even though both onAvailable and
        // onLinkPropertiesChanged call deliver.
        var delivered = false
        val deliver: (Network, LinkProperties?) -> Unit = { network, props ->
            if (!delivered) {
                // onAvailable passes null, so the properties are read from the manager; if no IPv4
                // address is present yet, a later onLinkPropertiesChanged tries again.
                val lp = props ?: cm.getLinkProperties(network)
                val hasIpv4 = lp?.linkAddresses?.any {
                    it.address is Inet4Address && !it.address.isLoopbackAddress
                } == true
                if (hasIpv4) {
                    delivered = true
                    onReady(network)
                }
            }
        }

        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = deliver(network, null)
            override fun onLinkPropertiesChanged(network: Network, properties: LinkProperties) =
                deliver(network, properties)
            override fun onUnavailable() {
                // Once onReady has fired, a timeout is no longer reported as a failure.
                if (!delivered) onFailure("连接 ${wifi.ssid} 超时：密码不对、热点没开，或系统拒绝（可去系统 Wi-Fi 列表手选）")
            }
            override fun onLost(network: Network) = lostNetwork(network)
        }
        callback = cb
        // If no matching network appears within 30,000 ms, the system calls onUnavailable.
        val requested = runCatching { cm.requestNetwork(request, cb, 30_000) }
        requested.exceptionOrNull()?.let { e ->
            onFailure("发起连接失败：${e.message ?: e::class.java.simpleName}")
            return false
        }
        // True only means the request was registered; the outcome arrives later through the
        // callbacks.
        return true
    }

    fun disconnect() {
        val cm = manager
        val cb = callback
        // The fields are cleared before unregistering, so a second call does nothing even if the
        // unregister throws.
        manager = null
        callback = null
        if (cm != null && cb != null) runCatching { cm.unregisterNetworkCallback(cb) }
    }

    /** 给用户一个兜底：直接打开系统 Wi-Fi 设置，自己在列表里点车机热点。 */
    fun openWifiSettings(context: Context) {
        val intent = Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { context.startActivity(intent) }
    }
}
