/*
 * Robolectric tests that run ProjectionService's receiver against StandInCarLinkSender over
 * loopback sockets, for both engine names "carone" and "legacy". They cover the picture sent to a
 * StandInDashboard, touch coordinates, audio playback, the wait timeout, the session key's text
 * forms and AvcStream's re-cut of video. Each test builds its own service, and any sender or
 * dashboard it starts is kept in a field so tearDown closes it. The sockets run on real threads,
 * so until() keeps pumping the main looper while it sleeps in real time.
 */
package com.elvaria.app

import android.media.AudioTrack
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.test.core.app.ApplicationProvider
import com.elvaria.app.carlife.Aes
import com.elvaria.app.carlife.AvcStream
import com.elvaria.app.carlife.CarlifeChannel
import com.elvaria.app.carlife.CarlifeFrame
import java.io.ByteArrayOutputStream
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import kotlin.concurrent.thread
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

    /**
     * Runs even when a test fails, so no sender, dashboard or link is left running for the next
     * test.
     */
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
        // Fails after 30 s of real time and shows the service log. Each pass moves the looper
        // clock 20 ms and sleeps 20 ms, so main-thread timers keep pace with the socket threads.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; log: ${service.state.value.logs}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    private fun connect(engine: String, withInstrument: Boolean = false): StandInCarLinkSender {
        // The sender is listening before the link starts, and the engine is selected before
        // startCarLife.
        val car = StandInCarLinkSender().start().also { sender = it }
        service.selectCarLifeEngine(engine)
        service.startCarLife(withInstrument)
        until { service.state.value.sourceReady }
        return car
    }

    @Test fun caroneEngineProjectsTheSendersPicture() {
        val dash = dashboard()
        connect("carone", withInstrument = true)
        // Expects at least three decoded frames, at the dashboard's own size, from the 768×432
        // canvas.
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
            // The view is laid out at 400×200, so a touch at (200, 50) is half the width and a
            // quarter of the height: 0.5 × 768 = 384 and 0.25 × 432 = 108 on the canvas.
            val view = PreviewView(ApplicationProvider.getApplicationContext(), service)
            FrameLayout(view.context).addView(view)
            view.layout(0, 0, 400, 200)
            val time = SystemClock.uptimeMillis()
            assertTrue(view.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 200f, 50f, 0)))
            until { car.touches.isNotEmpty() }
            // The two engines send the same touch under different message ids.
            val expected = if (engine == "carone") 0x68002 else 0x68001
            assertArrayEquals(intArrayOf(expected, 384, 108), car.touches[0])
            // Each engine's link and sender are stopped before the next engine is tried.
            service.stopCarLife()
            car.close()
        }
    }

    @Test fun senderAudioIsPlayedThroughAnAudioTrack() {
        val played = ByteArrayOutputStream()
        // Collects every byte any AudioTrack writes; the buffer is synchronized because until()
        // reads it on the test thread while writes may come from another thread.
        val listener = ShadowAudioTrack.OnAudioDataWrittenListener { _: AudioTrack, bytes: ByteArray, _ ->
            synchronized(played) { played.write(bytes) }
        }
        ShadowAudioTrack.addAudioDataListener(listener)
        StandInAacDecoder.install()
        try {
            // PCM, encrypted with the session key of the CarOne link.
            val car = connect("carone")
            until { synchronized(played) { played.size() >= car.tone.size } }
            // Only the first tone-length bytes are compared, since playback may have gone on past
            // the tone.
            assertArrayEquals(car.tone, synchronized(played) { played.toByteArray().copyOf(car.tone.size) })
            service.stopCarLife()
            car.close()
            // AAC on the legacy link: each frame is decoded to 1024 samples.
            synchronized(played) { played.reset() }
            // Kept in sender so that tearDown closes this second sender.
            sender = StandInCarLinkSender(aac = true).start()
            service.selectCarLifeEngine("legacy")
            service.startCarLife()
            // Waits for 4096 bytes of output, which the test expects to be all zero.
            until { synchronized(played) { played.size() >= 4096 } }
            assertTrue(synchronized(played) { played.toByteArray() }.all { it == 0.toByte() })
        } finally {
            // Removed even on failure, so the listener does not collect audio in later tests.
            ShadowAudioTrack.removeAudioDataListener(listener)
        }
    }

    /** The hint and the reconnect: CarLifeWatchTest. */
    @Test fun withoutSenderTheWaitEndsWithAReport() {
        service.selectCarLifeEngine("carone")
        service.startCarLife()
        // The receiver thread takes its 3-minute deadline before the clock jumps past it.
        Thread.sleep(700)
        // Moves the main looper three minutes ahead at once instead of waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        until { !service.state.value.carLifeRunning }
        assertEquals("等待车联监听超时", service.state.value.source)
    }

    /** The CarOne link's session key in its text forms, and a frame read on a socket with a read timeout. */
    @Test fun linkTakesTextKeysAndWaitsOutAnIdlePeer() {
        // Bytes 0, 17, 34 … 255; the same 16 bytes must come back from their hex text and from
        // their Base64 text.
        val key = ByteArray(16) { (it * 17).toByte() }
        val hex = key.joinToString("") { "%02x".format(it) }
        assertArrayEquals(key, Aes.normalizeKey(hex.toByteArray()))
        assertArrayEquals(key, Aes.normalizeKey(Base64.getEncoder().encode(key)))
        ServerSocket(0).use { server ->
            Socket("127.0.0.1", server.localPort).use { phone ->
                phone.soTimeout = 100
                val peer = server.accept()
                // The phone side has a 100 ms read timeout, and this frame is written 400 ms later
                // from another thread with sequence 0. The test expects read() to wait out the
                // timeouts and return the frame instead of failing.
                thread { Thread.sleep(400); peer.getOutputStream().write(CarlifeFrame.of(CarlifeChannel.CMD, 0x18001, byteArrayOf(1)).toBytes(0)) }
                assertEquals(0x18001, CarlifeFrame.read(phone.getInputStream(), CarlifeChannel.CMD)!!.messageId)
                peer.close()
            }
        }
    }

    /** The CarOne engine's re-cut video: a key frame takes the parameter sets sent last, and a picture after lost data waits for a key frame. */
    @Test fun videoCutUsesTheLatestParameterSetsAndWaitsAfterLostData() {
        // Each unit gets the 4-byte start code; first bytes 0x67 and 0x68 are H.264 SPS and PPS
        // headers, 0x65 an IDR slice and 0x41 a non-IDR slice.
        fun nal(vararg b: Int) = byteArrayOf(0, 0, 0, 1) + ByteArray(b.size) { b[it].toByte() }
        val idr = nal(0x65, 0x88, 0x84, 0x21)
        val p = nal(0x41, 0x9A, 0x02, 0x03)
        val units = ArrayList<ByteArray>()
        val stream = AvcStream { au, _, _ -> units += au }
        stream.feed(nal(0x67, 0x42, 0x00, 0x1E) + nal(0x68, 0xCE, 0x38, 0x80) + idr, 0)
        stream.feed(p, 1)
        // New parameter sets arrive alone, and the next key frame is expected to carry these
        // rather than the ones fed at 0.
        stream.feed(nal(0x67, 0x4D, 0x00, 0x28) + nal(0x68, 0xEE, 0x3C, 0x80), 2)
        stream.feed(idr, 3)
        stream.feed(p, 4)
        assertArrayEquals(nal(0x67, 0x4D, 0x00, 0x28) + nal(0x68, 0xEE, 0x3C, 0x80) + idr, units.last())
        units.clear()
        val afterLoss = AvcStream { au, _, _ -> units += au }
        // This stream starts with non-key slices and never gets a key frame, so no access unit may
        // come out.
        afterLoss.feed(nal(0x41, 0x40, 0x01) + p, 0)
        afterLoss.feed(p, 1)
        assertEquals(0, units.size)
    }
}
