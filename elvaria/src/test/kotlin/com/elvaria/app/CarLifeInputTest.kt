package com.elvaria.app

import android.media.AudioTrack
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack

/** The CarLife input, both engines, against the stand-in car-link sender on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class CarLifeInputTest {
    private val controller = Robolectric.buildService(ProjectionService::class.java)
    private val service: ProjectionService = controller.create().get()
    private var sender: StandInCarLinkSender? = null

    @After fun tearDown() {
        service.stopCarLife()
        controller.destroy()
        sender?.close()
    }

    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; log: ${service.state.value.logs}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun connect(engine: String): StandInCarLinkSender {
        val car = StandInCarLinkSender().start().also { sender = it }
        service.selectCarLifeEngine(engine)
        service.startCarLife()
        until { service.state.value.sourceReady }
        return car
    }

    @Test fun caroneEngineLinksAllChannelsAndTakesTheFirstFrame() {
        connect("carone")
        until { service.state.value.sourceLinked }
        assertTrue(service.state.value.carLifeRunning)
        assertTrue(service.state.value.logs.toString(), service.state.value.logs.any { it.contains("CarOne 已接收首个完整关键帧") })
    }

    @Test fun legacyEngineNegotiatesTheCanvasAndTakesTheFirstFrame() {
        connect("legacy")
        assertTrue(service.state.value.sourceLinked)
        assertEquals(768 to 432, service.state.value.width to service.state.value.height)
        assertTrue(service.state.value.logs.any { it.contains("CarLife 已接收首个完整关键帧") })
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
        try {
            val car = connect("carone")
            until { synchronized(played) { played.size() >= car.tone.size } }
            assertArrayEquals(car.tone, synchronized(played) { played.toByteArray().copyOf(car.tone.size) })
        } finally {
            ShadowAudioTrack.removeAudioDataListener(listener)
        }
    }

    @Test fun withoutSenderTheWaitEndsWithAReportAndCarLifeStartsAgain() {
        service.selectCarLifeEngine("carone")
        service.startCarLife()
        service.reconnectCarLife()
        assertEquals(2L, service.state.value.sessionId)
        Thread.sleep(700)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        until { !service.state.value.carLifeRunning }
        assertEquals("等待车联监听超时", service.state.value.source)
        sender = StandInCarLinkSender().start()
        service.startCarLife()
        until { service.state.value.sourceReady }
        assertFalse(service.state.value.source.contains("超时"))
    }
}
