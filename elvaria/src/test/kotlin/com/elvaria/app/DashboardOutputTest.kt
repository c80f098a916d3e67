/*
 * Robolectric tests that run ProjectionService against StandInCarLinkSender and a StandInDashboard
 * on an address of their own. They check the negotiated output size and the remembered size, pull
 * requests on either channel, touch scaled back to the canvas, the size probe and the reconnect
 * limit. setUp installs the encoder shadow and joins the loopback Wi-Fi before the service is
 * created and pointed at the dashboard.
 */
package com.elvaria.app

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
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
        joinLoopbackWifi(ip)
        service = controller.create().get()
        service.selectDashIp(ip)
        dash = StandInDashboard(ip).start()
    }

    private var car: StandInCarLinkSender? = null

    @After fun tearDown() {
        service.stopCarLife()
        controller.destroy()
        dash.close()
        car?.close()
    }

    /** The CarLife picture from the stand-in car-link sender, projected to the dashboard. */
    private fun project(frames: Int = 3, speed: Long = 3) {
        // Starts the sender and the receiver with the dashboard output on, then waits until frames
        // pictures have been decoded; with frames = 0 the wait ends at once.
        car = StandInCarLinkSender().start()
        service.startCarLife(true)
        until(speed) { dash.decoded.get() >= frames }
    }

    private fun log() = File(context.filesDir, "diagnostics.log").let { if (it.exists()) it.readText() else "" }

    /** Runs the main looper on a clock [speed] times real time until [done]. */
    private fun until(speed: Long = 1, done: () -> Boolean) {
        // Each pass moves the main looper 20 × speed ms while sleeping 20 ms of real time; speed
        // 25, for example, gives half a second of looper time per pass.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; log:\n${log()}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20 * speed))
            Thread.sleep(20)
        }
    }

    @Test fun outputSendsDecodableFramesAtTheNegotiatedSizeAndRemembersIt() {
        dash.pull = true
        project()
        // 512×288 must be both the negotiated and the decoded size, all three channels must be
        // open, and the log must hold the mode, the output settings and the first pull.
        assertEquals(512 to 288, dash.negotiated)
        assertEquals(512 to 288, dash.decodedSize)
        assertTrue(dash.started && dash.openChannels.get() == 3)
        assertTrue(log(), log().contains("512×288@15") && log().contains("512×288 / 15fps") && log().contains("首次收到拉帧请求"))
        // The size is remembered without the test being told, so it waits for LearnedSizes before
        // reading it.
        until { LearnedSizes.lookup(context) != null }
        val learned = LearnedSizes.lookup(context)!!
        assertEquals(listOf(StandInDashboard.HUID, "512", "288"), listOf(learned.huid, "${learned.width}", "${learned.height}"))
        // Pausing must close every dashboard channel.
        service.pauseOutput()
        until { dash.openChannels.get() == 0 }
        assertTrue(dash.errors.toString(), dash.errors.isEmpty())
    }

    @Test fun dashboardPullingOnTheMediaChannelGetsAFramePerPull() {
        // Its first pull comes while the first frame waits to learn the mode.
        dash.pullOnMedia = true
        project(speed = 1)
        assertTrue(log(), log().contains("首次收到拉帧请求（媒体通道") && !log().contains("超时"))
    }

    @Test fun touchOnTheDashboardReachesTheSenderAtCanvasCoordinates() {
        project()
        dash.touch(1, 128, 72)
        until(speed = 5) { car!!.touches.isNotEmpty() }
        // A quarter of the dashboard's 512×288 is a quarter of the 768×432 CarLife canvas.
        assertEquals(listOf(0x68001, 192, 108), car!!.touches[0].toList())
    }

    @Test fun sizeProbeReportsTheDashboardSizeOrItsRefusal() {
        service.probeDashboardSize()
        until { service.state.value.probedSize.isNotEmpty() }
        assertEquals("512×288", service.state.value.probedSize)
        // After the dashboard refuses, the probe must log the failure with the refusal.
        dash.refuse = true
        service.probeDashboardSize()
        until { log().contains("车机尺寸探测失败") }
        assertTrue(log(), log().contains("车机尺寸探测失败：仪表拒绝了探测"))
    }

    @Test fun droppedDashboardIsReconnectedUpToTheLimit() {
        dash.dropOnConnect = true
        project(frames = 0)
        // Six sessions are expected: the first one and five reconnects, after which output stops.
        until(speed = 25) { log().contains("第 5/5 次") && !service.state.value.outputRunning && dash.sessions.get() == 6 }
        // Fifty more simulated seconds, to show that no seventh session is opened.
        repeat(50) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); Thread.sleep(5) }
        assertEquals(6, dash.sessions.get())
        assertTrue(dash.errors.toString(), dash.errors.isEmpty())
    }
}
