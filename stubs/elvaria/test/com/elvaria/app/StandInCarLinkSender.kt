// Stand-in for the car-link sender app (Car+, CarWith, Jovi InCar, ... running CarLife's phone
// side) that ElvaRia connects to on this machine. It listens on 127.0.0.1's CarLife ports (command,
// video, media, TTS, VR, touch, data; given as parameters), answers the head unit's handshake
// (version, device info, RSA key -> AES seed, encoder init and start), then streams H.264 frames
// (id 0x20001) that jcodec encodes from pictures it draws, and media audio (init 0x30001, then
// 0x30006 PCM packets of a 400 Hz tone or 0x30007 silent AAC frames; AES-encrypted once a key was
// agreed). It logs the touches it gets. Run it alone with `main` to serve the app on the fixed ports.
package com.elvaria.app

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread
import kotlin.math.sin
import kotlin.random.Random
import org.jcodec.codecs.h264.H264Encoder
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture

class StandInCarLinkSender(
    private val ports: IntArray = intArrayOf(7240, 8240, 9240, 9241, 9242, 9340, 9440),
    private val host: String = "127.0.0.1",
    private val fps: Int = 10,
    /** Media audio as raw AAC-LC frames (0x30007, silent) instead of PCM. */
    private val aac: Boolean = false,
) : Closeable {
    /** Touches received: message id, x, y. */
    val touches = CopyOnWriteArrayList<IntArray>()
    @Volatile var framesSent = 0; private set
    /** One 100 ms PCM packet (16 kHz mono 16-bit); every packet sent carries these bytes. */
    val tone = ByteBuffer.allocate(3200).order(java.nio.ByteOrder.LITTLE_ENDIAN).apply {
        for (i in 0 until 1600) putShort((8000 * sin(2 * Math.PI * 400 * i / 16000)).toInt().toShort())
    }.array()

    // A port another run still holds is retried for up to 20 s.
    private val servers = ports.map { port ->
        ServerSocket().apply {
            reuseAddress = true
            for (attempt in 1..100) { if (runCatching { bind(InetSocketAddress(host, port)) }.isSuccess) break; Thread.sleep(200) }
            check(isBound) { "port $port is taken" }
        }
    }
    private val peers = arrayOfNulls<Socket>(ports.size)
    @Volatile private var key: ByteArray? = null
    @Volatile private var size = 0 to 0
    @Volatile private var keyframe = true
    @Volatile private var stream: Thread? = null
    @Volatile private var closed = false

    fun start(): StandInCarLinkSender {
        servers.forEachIndexed { index, server ->
            thread(isDaemon = true, name = "stand-in-${ports[index]}") {
                while (!closed) {
                    val socket = runCatching { server.accept() }.getOrNull() ?: break
                    peers[index]?.close(); peers[index] = socket
                    when (index) {
                        0 -> thread(isDaemon = true) { runCatching { command(socket) }.onFailure { println("[car-link stand-in] command channel: $it") }; socket.close(); stream?.interrupt() }
                        5 -> thread(isDaemon = true) { runCatching { touch(socket) } }
                    }
                }
            }
        }
        return this
    }

    override fun close() {
        closed = true
        servers.forEach { it.close() }
        peers.forEach { it?.close() }
        stream?.interrupt()
    }

    private fun command(socket: Socket) {
        val input = DataInputStream(socket.getInputStream())
        key = null
        while (true) {
            val length = input.readUnsignedShort(); input.readUnsignedShort()
            val id = input.readInt()
            val body = ByteArray(length).also(input::readFully)
            when (id) {
                0x18001 -> send(0, 0x10002, varints(1, 1))
                0x18003 -> send(0, 0x10004, text(1, "Android") + text(4, "StandIn") + text(14, "car-link stand-in"))
                0x1806b -> {
                    val public = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(String(field(body)))))
                    val seed = Random.nextBytes(16)
                    val sealed = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.ENCRYPT_MODE, public) }.doFinal(seed)
                    send(0, 0x1006c, byteArrayOf(10, 0x80.toByte(), 2) + sealed)
                    key = seed
                }
                0x18007 -> {
                    val f = fields(body)
                    size = f.getValue(1) to f.getValue(2)
                    keyframe = true
                    send(0, 0x10008, varints(1, size.first, 2, size.second, 3, f[3] ?: fps))
                }
                0x18009 -> {
                    stream?.run { interrupt(); join() }
                    keyframe = true
                    stream = thread(isDaemon = true, name = "stand-in-stream") { stream() }
                }
            }
        }
    }

    private fun touch(socket: Socket) {
        val input = DataInputStream(socket.getInputStream())
        while (true) {
            val length = input.readUnsignedShort(); input.readUnsignedShort()
            val id = input.readInt()
            val f = fields(ByteArray(length).also(input::readFully))
            // 0x68001 carries action, x, y; down, move and up carry x, y.
            val point = if (id == 0x68001) intArrayOf(id, f[2] ?: 0, f[3] ?: 0) else intArrayOf(id, f[1] ?: 0, f[2] ?: 0)
            touches.add(point)
            println("[car-link stand-in] touch 0x${Integer.toHexString(id)} x=${point[1]} y=${point[2]}")
        }
    }

    private fun stream() {
        val encoder = H264Encoder.createH264Encoder()
        send(2, 0x30001, varints(1, 16000, 2, 1, 3, 16))
        var n = 0
        try {
            while (!closed) {
                val (w, h) = size
                val picture = draw(w, h, n++)
                val out = ByteBuffer.allocate(w * h * 2)
                val frame = if (keyframe) encoder.encodeIDRFrame(picture, out).also { keyframe = false } else encoder.encodeFrame(picture, out).data
                send(1, 0x20001, ByteArray(frame.remaining()).also(frame::get))
                framesSent++
                if (aac) send(2, 0x30007, SILENT_AAC) else send(2, 0x30006, tone)
                Thread.sleep(1000L / fps)
            }
        } catch (_: Exception) {
        }
    }

    /** A grey ramp with a white bar that moves a step each frame. */
    private fun draw(w: Int, h: Int, n: Int): Picture = Picture.create(w, h, ColorSpace.YUV420J).apply {
        val luma = getPlaneData(0)
        val bar = (n * 16) % w
        for (y in 0 until h) for (x in 0 until w) luma[y * w + x] = (if (x in bar until bar + 16) 127 else x * 200 / w - 100).toByte()
        getPlaneData(1).fill(-20); getPlaneData(2).fill(30)
    }

    /** Writes one frame on channel [index]; media payloads are encrypted once a key exists. */
    private fun send(index: Int, id: Int, plain: ByteArray) {
        val socket = peers[index] ?: return
        val body = if (index == 2) key?.let { Cipher.getInstance("AES/ECB/PKCS5Padding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(it, "AES")) }.doFinal(plain) } ?: plain else plain
        synchronized(socket) {
            val out = DataOutputStream(socket.getOutputStream())
            if (index == 0) { out.writeShort(body.size); out.writeShort(0) } else { out.writeInt(body.size); out.writeInt((System.currentTimeMillis() / 1000).toInt()) }
            out.writeInt(id); out.write(body); out.flush()
        }
    }

    private companion object {
        /** One raw AAC-LC frame of 1024 silent samples: a mono element with no bands, then the end. */
        val SILENT_AAC = byteArrayOf(0, 0, 0, 7)

        /** Varint fields given as field, value pairs. */
        fun varints(vararg pairs: Int) = ByteArrayOutputStream().apply {
            for (v in pairs.indices.map { if (it % 2 == 0) pairs[it] shl 3 else pairs[it] }) {
                var x = v
                while (x >= 0x80) { write(x and 0x7F or 0x80); x = x ushr 7 }
                write(x)
            }
        }.toByteArray()

        fun text(field: Int, value: String) = byteArrayOf((field shl 3 or 2).toByte(), value.length.toByte()) + value.toByteArray()

        /** Field 1, length-delimited, of [body]. */
        fun field(body: ByteArray): ByteArray {
            var p = 1; var length = 0; var shift = 0
            while (true) { val b = body[p++].toInt(); length = length or ((b and 0x7F) shl shift); if (b and 0x80 == 0) break; shift += 7 }
            return body.copyOfRange(p, p + length)
        }

        fun fields(body: ByteArray): Map<Int, Int> {
            val out = HashMap<Int, Int>(); var p = 0
            fun next(): Int { var v = 0; var s = 0; while (true) { val b = body[p++].toInt(); v = v or ((b and 0x7F) shl s); if (b and 0x80 == 0) return v; s += 7 } }
            while (p < body.size) { val tag = next(); out[tag ushr 3] = next() }
            return out
        }
    }
}

/** Serves ElvaRia on this machine's fixed CarLife ports until stopped. */
fun main() {
    StandInCarLinkSender().start()
    println("car-link stand-in listening on 127.0.0.1:7240, 8240, 9240, 9241, 9242, 9340, 9440")
    Thread.currentThread().join()
}
