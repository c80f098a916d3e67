package com.elvaria.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import java.io.IOException
import java.net.URL
import java.net.URLConnection

/**
 * Reads the phone's connectivity state and opens connections over a network
 * that has validated Internet access.
 */
object NetworkStatus {

    data class Snapshot(
        val wifi: Boolean,
        val cellular: Boolean,
        /** The default network has validated Internet access. */
        val validated: Boolean,
        val wifiName: String,
        /** Some cellular network has validated Internet access. */
        val hasCellularInternet: Boolean,
    )

    fun inspect(context: Context): Snapshot {
        val cm = context.getSystemService(ConnectivityManager::class.java)
            ?: return Snapshot(false, false, false, "", false)
        val activeCaps: NetworkCapabilities? =
            cm.activeNetwork?.let { network: Network -> cm.getNetworkCapabilities(network) }
        val wifi = activeCaps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        val cellular = activeCaps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
        val validated = activeCaps?.hasCapability(
            NetworkCapabilities.NET_CAPABILITY_VALIDATED,
        ) == true
        val wifiName = if (wifi) {
            // Surrounding quotes are stripped from the SSID, and any failure while reading it
            // gives an empty name.
            runCatching {
                context.getSystemService(WifiManager::class.java)
                    ?.connectionInfo?.ssid?.trim('"').orEmpty()
            }.getOrDefault("")
        } else {
            ""
        }
        /**
         * This checks every network, not just the default one, so a Wi-Fi default without Internet
         * can still report usable cellular data.
         */
        val hasCellularInternet = cm.allNetworks.any { network ->
            val caps = cm.getNetworkCapabilities(network) ?: return@any false
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        return Snapshot(wifi, cellular, validated, wifiName, hasCellularInternet)
    }

    /** Non-null when the default network is Wi-Fi without validated Internet access. */
    fun carWifiWarning(context: Context): String? {
        val snap = inspect(context)
        // Only a Wi-Fi default network that is not validated gets a warning. Cellular or no
        // network returns null.
        if (!snap.wifi || snap.validated) return null
        return "车机 Wi-Fi 没有外网，手机可能把它当默认网络。" +
            "若手机没网：打开移动数据，并在系统 Wi-Fi 设置里别让车机热点自动当默认网络。"
    }

    /** One line for logs and the status card. */
    fun summary(context: Context): String {
        val snap = inspect(context)
        val base = when {
            snap.wifi -> "Wi-Fi" + (if (snap.wifiName.isNotBlank()) "（${snap.wifiName}）" else "")
            snap.cellular -> "移动数据"
            else -> "无默认网络"
        }
        // An example result is "Wi-Fi（name） · 无外网；移动数据可用" when the default Wi-Fi lacks Internet
        // and a validated cellular network exists.
        return base + if (snap.validated) {
            " · 可上网"
        } else {
            " · 无外网" + if (snap.hasCellularInternet) "；移动数据可用" else ""
        }
    }

    /**
     * Open a connection over the first cellular or Wi-Fi network with validated
     * Internet access, falling back to the default network when there is none.
     */
    @Throws(IOException::class)
    fun openConnection(context: Context, url: String): URLConnection {
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // Validated Wi-Fi matches as well as cellular, and the first match in allNetworks order
        // wins.
        val validated = cm?.let { manager: ConnectivityManager ->
            manager.allNetworks?.firstOrNull { network ->
                val caps = manager.getNetworkCapabilities(network)
                caps != null &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
                    (
                        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        )
            }
        }
        // Network.openConnection binds the connection to that network. The default route is used
        // when there is no manager or no match.
        return validated?.openConnection(URL(url)) ?: URL(url).openConnection()
    }
}
