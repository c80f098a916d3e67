// Stand-in for the vendor CarLife head-unit library (com.elvaria.app.vendor.carlife), outside code
// that cannot be had. A small working HU-side client over the CarLife TCP channels (command 7240,
// video 8240, media 9240, TTS 9241, VR 9242, touch 9340, data 9440), with only the members that
// ProjectionService.CarLifeSession calls: hello, HU info, encoder init and start on the command
// channel, then video and audio frames to the callback and touches to the sender.
package com.elvaria.app.vendor.carlife

import android.os.SystemClock
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

class CarLifeLink(private val callback: Callback, width: Int, height: Int, private val fps: Int) {
    interface Callback {
        fun onState(message: String)
        fun onVideoInit(width: Int, height: Int, framesPerSecond: Int)
        fun onAudio(tts: Boolean, messageId: Int, payload: ByteArray)
        fun onVideoFrame(avcc: ByteArray, dts: Long)
        fun onClosed(reason: String)
    }

    /** One connected channel; [wide] channels have the 12-byte header, the others the 8-byte one. */
    private class Line(val port: Int, val socket: Socket) {
        val wide = port in 8240..9242
        val input = DataInputStream(socket.getInputStream().buffered())
        private val out = DataOutputStream(socket.getOutputStream())
        private var sequence = 0

        @Synchronized fun send(id: Int, body: ByteArray) {
            if (wide) { out.writeInt(body.size); out.writeInt(0) } else { out.writeShort(body.size); out.writeShort(++sequence) }
            out.writeInt(id); out.write(body); out.flush()
        }

        /** Reads one frame as (id, timestamp, body); null at the end of the stream. */
        fun read(): Triple<Int, Long, ByteArray>? {
            val first = input.read()
            if (first < 0) return null
            val length: Int; val stamp: Long
            if (wide) {
                length = (first shl 24) or (input.readUnsignedByte() shl 16) or input.readUnsignedShort()
                stamp = input.readInt().toLong() and 0xFFFFFFFFL
            } else {
                length = (first shl 8) or input.readUnsignedByte(); input.readUnsignedShort(); stamp = 0
            }
            val id = input.readInt()
            if (length !in 0..MAX_BODY) throw IOException("CarLife 帧长度异常：$length")
            return Triple(id, stamp, ByteArray(length).also(input::readFully))
        }
    }

    @Volatile var canvasWidth = width; private set
    @Volatile var canvasHeight = height; private set
    @Volatile var isClosed = false; private set
    val channelsConnected: Boolean get() = lines.size == PORTS.size
    @Volatile private var targets = listOf("127.0.0.1")
    private val lines = java.util.concurrent.CopyOnWriteArrayList<Line>()

    fun setTargets(hosts: List<String>) { targets = hosts }

    /** Connects in the background, trying the targets until one answers or [timeoutMs] pass. */
    fun connect(timeoutMs: Int) {
        Thread({
            val deadline = SystemClock.elapsedRealtime() + timeoutMs
            callback.onState("正在连接 CarLife：${targets.joinToString("、")}")
            var cmd: Line? = null
            while (cmd == null && !isClosed) {
                cmd = targets.firstNotNullOfOrNull { runCatching { open(it, PORTS[0]) }.getOrNull() }
                if (cmd == null && (SystemClock.elapsedRealtime() >= deadline || !rest())) {
                    return@Thread close("CarLife 连接超时：车联 App 未监听 ${PORTS[0]}")
                }
            }
            val reason = try { session(cmd ?: return@Thread) } catch (error: IOException) { "CarLife 连接中断：${error.message}" }
            close(reason)
        }, "carlife-link").apply { isDaemon = true; start() }
    }

    fun touch(action: Int, x: Int, y: Int): Boolean {
        val touch = lines.firstOrNull { it.port == PORTS[5] } ?: return false
        // Fields 1..3: action, x, y (protobuf varints).
        val body = byteArrayOf(8) + varint(action) + byteArrayOf(16) + varint(x) + byteArrayOf(24) + varint(y)
        return runCatching { touch.send(MSG_TOUCH_ACTION, body) }.isSuccess
    }

    /** The sender restarts its encoder on a new init, and so begins again with a keyframe. */
    fun requestKeyframe() {
        lines.firstOrNull { it.port == PORTS[0] }?.let { runCatching { it.send(MSG_ENCODER_INIT, encoderInit()) } }
    }

    fun stop() = close(null)

    private fun close(reason: String?) {
        if (isClosed) return
        isClosed = true
        lines.forEach { runCatching { it.socket.close() } }
        lines.clear()
        if (reason != null) callback.onClosed(reason)
    }

    private fun rest() = try { Thread.sleep(500); !isClosed } catch (_: InterruptedException) { false }

    private fun open(host: String, port: Int): Line {
        val socket = Socket()
        try { socket.connect(InetSocketAddress(host, port), 1_000) } catch (error: IOException) { socket.close(); throw error }
        if (isClosed) { socket.close(); throw IOException("closed") }
        return Line(port, socket).also { lines.add(it) }
    }

    private fun encoderInit() = byteArrayOf(8) + varint(canvasWidth) + byteArrayOf(16) + varint(canvasHeight) + byteArrayOf(24) + varint(fps)

    private fun session(cmd: Line): String {
        val host = cmd.socket.inetAddress.hostAddress
        cmd.send(MSG_HELLO, byteArrayOf(8, 4, 16, 0))
        while (!isClosed) {
            val (id, _, body) = cmd.read() ?: return "车联 App 关闭了 CarLife 连接"
            when (id) {
                MSG_VERSION_MATCH -> cmd.send(MSG_HU_INFO, byteArrayOf(10, 7) + "Android".toByteArray())
                MSG_MD_INFO -> {
                    for (port in PORTS.drop(1)) pump(open(host, port))
                    callback.onState("CarLife 通道已连接 ${lines.size}/${PORTS.size}（$host）")
                    cmd.send(MSG_ENCODER_INIT, encoderInit())
                }
                MSG_ENCODER_DONE -> {
                    val f = fields(body)
                    canvasWidth = f[1] ?: canvasWidth; canvasHeight = f[2] ?: canvasHeight
                    callback.onVideoInit(canvasWidth, canvasHeight, f[3] ?: fps)
                    cmd.send(MSG_ENCODER_START, ByteArray(0))
                }
            }
        }
        return "CarLife 已停止"
    }

    /** Reads one data channel: video and audio go to the callback; a broken channel closes the link. */
    private fun pump(line: Line) = Thread({
        val reason = try {
            while (!isClosed) {
                val (id, stamp, body) = line.read() ?: break
                when {
                    id == MSG_VIDEO -> callback.onVideoFrame(body, stamp)
                    line.port == PORTS[2] || line.port == PORTS[3] -> callback.onAudio(line.port == PORTS[3], id, body)
                }
            }
            "车联 App 关闭了 ${line.port} 通道"
        } catch (error: IOException) { "CarLife ${line.port} 通道中断：${error.message}" }
        close(reason)
    }, "carlife-${line.port}").apply { isDaemon = true; start() }

    private companion object {
        val PORTS = intArrayOf(7240, 8240, 9240, 9241, 9242, 9340, 9440)
        const val MAX_BODY = 2 * 1024 * 1024
        const val MSG_HELLO = 0x18001
        const val MSG_VERSION_MATCH = 0x10002
        const val MSG_HU_INFO = 0x18003
        const val MSG_MD_INFO = 0x10004
        const val MSG_ENCODER_INIT = 0x18007
        const val MSG_ENCODER_DONE = 0x10008
        const val MSG_ENCODER_START = 0x18009
        const val MSG_VIDEO = 0x20001
        const val MSG_TOUCH_ACTION = 0x68001

        fun varint(value: Int): ByteArray {
            val out = java.io.ByteArrayOutputStream()
            var v = value.coerceAtLeast(0)
            while (v >= 0x80) { out.write(v and 0x7F or 0x80); v = v ushr 7 }
            out.write(v)
            return out.toByteArray()
        }

        fun fields(body: ByteArray): Map<Int, Int> {
            val out = HashMap<Int, Int>()
            var p = 0
            fun next(): Int {
                var value = 0; var shift = 0
                while (p < body.size) {
                    val b = body[p++].toInt()
                    value = value or ((b and 0x7F) shl shift)
                    if (b and 0x80 == 0) break
                    shift += 7
                }
                return value
            }
            while (p < body.size) {
                val tag = next()
                if (tag and 7 != 0) break
                out[tag ushr 3] = next()
            }
            return out
        }
    }
}
