package com.elvaria.app

import android.content.Context
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.RouteInfo
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.InetAddress
import java.time.Duration
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/** The output to the dashboard (PXC), driven through ProjectionService as MainActivity drives it. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInAvcEncoder::class])
class DashboardOutputTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    // A loopback address of its own per run, so parallel runs do not share the fixed PXC ports.
    private val ip = "127.0.${Random.nextInt(1, 255)}.${Random.nextInt(1, 254)}"
    private val controller = Robolectric.buildService(ProjectionService::class.java)
    private lateinit var service: ProjectionService
    private lateinit var dash: StandInDashboard

    @Before fun setUp() {
        StandInAvcEncoder.install()
        // The joined Wi-Fi: this machine's loopback address, a gateway that is not the dashboard.
        val manager = shadowOf(context.getSystemService(ConnectivityManager::class.java))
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
        service = controller.create().get()
        service.selectDashIp(ip)
        dash = StandInDashboard(ip).start()
    }

    @After fun tearDown() {
        service.stopCarLife()
        controller.destroy()
        dash.close()
    }

    private fun log() = File(context.filesDir, "diagnostics.log").let { if (it.exists()) it.readText() else "" }

    /** Runs the main looper on a clock [speed] times real time until [done]. */
    private fun until(speed: Long = 1, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; log:\n${log()}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20 * speed))
            Thread.sleep(20)
        }
    }

    @Test fun sizeProbeReportsTheDashboardSizeOrItsRefusal() {
        service.probeDashboardSize()
        until { service.state.value.probedSize.isNotEmpty() }
        assertEquals("512×288", service.state.value.probedSize)
        dash.refuse = true
        service.probeDashboardSize()
        until { log().contains("车机尺寸探测失败") }
        assertTrue(log(), log().contains("车机尺寸探测失败：仪表拒绝了探测"))
    }

    @Test fun droppedDashboardIsReconnectedUpToTheLimit() {
        dash.dropOnConnect = true
        service.startCarLife(true)
        until(speed = 25) { log().contains("第 5/5 次") && !service.state.value.outputRunning && dash.sessions.get() == 6 }
        repeat(50) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); Thread.sleep(5) }
        assertEquals(6, dash.sessions.get())
        assertTrue(dash.errors.toString(), dash.errors.isEmpty())
    }
}
