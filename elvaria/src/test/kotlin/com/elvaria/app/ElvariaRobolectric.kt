package com.elvaria.app

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.RouteInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import java.net.InetAddress

internal val app: Application get() = ApplicationProvider.getApplicationContext()

/**
 * Creates ProjectionService as Android does and hands its binder to the next bindService, so
 * MainActivity binds the real service. The automatic update check is not due, so nothing goes
 * to the network.
 */
internal fun bindableService(): ServiceController<ProjectionService> {
    app.getSharedPreferences("android_updates", Context.MODE_PRIVATE).edit()
        .putLong("next_check", System.currentTimeMillis() + 3_600_000).commit()
    shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    val controller = Robolectric.buildService(ProjectionService::class.java).create()
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, ProjectionService::class.java),
        controller.get().onBind(Intent()),
    )
    return controller
}

internal fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** The joined Wi-Fi: this machine's loopback address [ip], with a gateway that is not the dashboard. */
internal fun joinLoopbackWifi(ip: String) {
    val manager = shadowOf(app.getSystemService(ConnectivityManager::class.java))
    val network = ShadowNetwork.newInstance(4242)
    manager.clearAllNetworks()
    manager.addNetwork(network, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    manager.setNetworkCapabilities(network, ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    })
    manager.setLinkProperties(network, LinkProperties().apply {
        interfaceName = "lo"
        addLinkAddress(LinkAddress("$ip/8"))
        addRoute(RouteInfo(IpPrefix("0.0.0.0/0"), InetAddress.getByName("127.0.0.254"), "lo"))
    })
}
