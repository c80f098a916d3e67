package com.elvaria.app

import android.media.AudioTrack
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.time.Duration
import kotlin.random.Random
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioTrack

/** The CarLife input, both engines, against the stand-in car-link sender on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [StandInAvcEncoder::class])
class CarLifeInputTest {
    private val controller = Robolectric.buildService(ProjectionService::class.java)
    private val service: ProjectionService = controller.create().get()
    private var sender: StandInCarLinkSender? = null
    private var dash: StandInDashboard? = null

    @After fun tearDown() {
        sender?.close()
        dash?.close()
        service.stopCarLife()
        controller.destroy()
    }

    /** The dashboard on a loopback address of its own, reached over a joined Wi-Fi on this machine. */
    private fun dashboard(): StandInDashboard {
        val ip = "127.0.${Random.nextInt(1, 255)}.${Random.nextInt(1, 254)}"
        StandInAvcEncoder.install()
        joinLoopbackWifi(ip)
        service.selectDashIp(ip)
        return StandInDashboard(ip).start().also { dash = it }
    }

    /** Runs the main looper, its clock going with real time, until [done]. */
    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; log: ${service.state.value.logs}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    private fun connect(engine: String, withInstrument: Boolean = false): StandInCarLinkSender {
        val car = StandInCarLinkSender().start().also { sender = it }
        service.selectCarLifeEngine(engine)
        service.startCarLife(withInstrument)
        until { service.state.value.sourceReady }
        return car
    }

    @Test fun caroneEngineProjectsTheSendersPicture() {
        val dash = dashboard()
        connect("carone", withInstrument = true)
        until { service.state.value.sourceLinked && dash.decoded.get() >= 3 }
        assertEquals(768 to 432, service.state.value.width to service.state.value.height)
        assertEquals(dash.width to dash.height, dash.decodedSize)
        assertTrue(dash.errors.toString(), dash.errors.isEmpty())
    }

    /** The legacy engine's picture to the dashboard: DashboardOutputTest. */
    @Test fun legacyEngineLinksAllChannelsAndNegotiatesTheCanvas() {
        connect("legacy")
        assertTrue(service.state.value.sourceLinked)
        assertEquals(768 to 432, service.state.value.width to service.state.value.height)
        assertTrue(service.state.value.logs.any { it.startsWith("画面源已协商 768×432") })
    }

    @Test fun touchOnThePreviewReachesTheSenderAtCanvasCoordinates() {
        for (engine in listOf("carone", "legacy")) {
            val car = connect(engine)
            val view = PreviewView(ApplicationProvider.getApplicationContext(), service)
            FrameLayout(view.context).addView(view)
            view.layout(0, 0, 400, 200)
            val time = SystemClock.uptimeMillis()
            assertTrue(view.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 200f, 50f, 0)))
            until { car.touches.isNotEmpty() }
            val expected = if (engine == "carone") 0x68002 else 0x68001
            assertArrayEquals(intArrayOf(expected, 384, 108), car.touches[0])
            service.stopCarLife()
            car.close()
        }
    }

    @Test fun senderAudioIsPlayedThroughAnAudioTrack() {
        val played = ByteArrayOutputStream()
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _: AudioTrack, bytes: ByteArray, _ ->
            synchronized(played) { played.write(bytes) }
        }
        ShadowAudioTrack.addAudioDataListener(listener)
        StandInAacDecoder.install()
        try {
            // PCM, encrypted with the session key of the CarOne link.
            val car = connect("carone")
            until { synchronized(played) { played.size() >= car.tone.size } }
            assertArrayEquals(car.tone, synchronized(played) { played.toByteArray().copyOf(car.tone.size) })
            service.stopCarLife()
            car.close()
            // AAC on the legacy link: each frame is decoded to 1024 samples.
            synchronized(played) { played.reset() }
            sender = StandInCarLinkSender(aac = true).start()
            service.selectCarLifeEngine("legacy")
            service.startCarLife()
            until { synchronized(played) { played.size() >= 4096 } }
            assertTrue(synchronized(played) { played.toByteArray() }.all { it == 0.toByte() })
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener)
        }
    }

    /** The hint and the reconnect: CarLifeWatchTest. */
    @Test fun withoutSenderTheWaitEndsWithAReport() {
        service.selectCarLifeEngine("carone")
        service.startCarLife()
        // The receiver thread takes its 3-minute deadline before the clock jumps past it.
        Thread.sleep(700)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        until { !service.state.value.carLifeRunning }
        assertEquals("等待车联监听超时", service.state.value.source)
    }
}
