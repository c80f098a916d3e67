// Stand-in for the Honda dashboard ("仪表"), a device that speaks PXC: it answers the probe on TCP
// 10930 (port configurable), connects back from its own address to the phone's 10922 (control),
// 10921 (media) and 10920 (video), sends its HUID (0x10010), the media size (0x10) and the start
// (0x70), optionally pulls frames with 0x72 (on the video or the media channel), and reads the
// length-prefixed Annex-B H.264 frames, decoding each with jcodec. It can send a touch (0x20), drop
// the connection or refuse the probe.
// Start it on its own with main() below and set the app's dash_ip to its address.
package com.elvaria.app

import java.io.DataInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Cipher
import kotlin.concurrent.thread
import org.jcodec.codecs.h264.H264Decoder
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.json.JSONObject

class StandInDashboard(
    val host: String = "127.0.0.1",
    val port: Int = 10930,
    val width: Int = 512,
    val height: Int = 288,
    val fps: Int = 15,
) : AutoCloseable {
    @Volatile var refuse = false          // answer the probe with status false
    @Volatile var pull = false            // ask for each frame with 0x72 on the video channel
    @Volatile var pullOnMedia = false     // ask on the media channel instead, the first time 1.2 s after the video channel opens
    @Volatile var dropOnConnect = false   // close every channel right after connecting back
    val probes = AtomicInteger()
    val sessions = AtomicInteger()
    val openChannels = AtomicInteger()
    val decoded = AtomicInteger()
    val errors = CopyOnWriteArrayList<String>()
    @Volatile var negotiated: Pair<Int, Int>? = null
    @Volatile var started = false
    @Volatile var decodedSize: Pair<Int, Int>? = null
    private val server = ServerSocket()
    private val live = CopyOnWriteArrayList<Socket>()
    @Volatile private var media: Socket? = null

    fun start(): StandInDashboard {
        server.reuseAddress = true
        server.bind(InetSocketAddress(host, port))
        thread(isDaemon = true, name = "dash-probe") {
            while (!server.isClosed) runCatching { answer(server.accept()) }
        }
        return this
    }

    private fun answer(probe: Socket): Unit = probe.use {
        val request = readMessage(DataInputStream(it.getInputStream()))
        if (request.first != 0x7000_0010 || !JSONObject(String(request.second)).has("packageName")) {
            errors += "probe 0x${Integer.toHexString(request.first)}"
            return
        }
        probes.incrementAndGet()
        it.getOutputStream().write(message(0x7000_0011, JSONObject().put("status", !refuse).toString()))
        if (refuse) return
        sessions.incrementAndGet()
        val phone = it.inetAddress
        channel(phone, 10922, ::control)
        channel(phone, 10921, ::media)
        channel(phone, 10920, ::video)
        if (dropOnConnect) drop()
    }

    private fun channel(phone: InetAddress, port: Int, body: (Socket, DataInputStream) -> Unit) {
        val socket = Socket()
        try {
            socket.bind(InetSocketAddress(host, 0))
            socket.connect(InetSocketAddress(phone, port), 3000)
        } catch (e: Exception) {
            socket.close()   // the size probe listens on 10921 only
            return
        }
        live += socket
        openChannels.incrementAndGet()
        thread(isDaemon = true, name = "dash-$port") {
            try {
                body(socket, DataInputStream(socket.getInputStream()))
            } catch (_: java.io.IOException) {   // the phone closed or reset the channel
            } catch (e: Exception) {
                errors += "$port: $e"
            } finally {
                socket.close()
                live -= socket
                openChannels.decrementAndGet()
            }
        }
    }

    private fun control(socket: Socket, input: DataInputStream) {
        socket.getOutputStream().write(message(0x1_0010, JSONObject().put("HUID", HUID)
            .put("HUName", "StandIn Dash").put("channel", "standin").put("flavor", "honda").toString()))
        while (true) {
            val (command, payload) = readMessage(input)
            if (command != 0x1_0011) continue
            // The phone proves its identity: encryptedHUID opens with its pubkey to our HUID.
            val info = JSONObject(String(payload))
            val key = KeyFactory.getInstance("RSA")
                .generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(info.getString("pubkey"))))
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, key) }
            val huid = String(cipher.doFinal(Base64.getDecoder().decode(info.getString("encryptedHUID"))))
            if (huid != HUID) errors += "encryptedHUID gives $huid"
        }
    }

    private fun media(socket: Socket, input: DataInputStream) {
        media = socket
        val config = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN)
            .putShort(width.toShort()).putShort(height.toShort()).putInt(fps).putInt(2).array()
        send(socket, auxiliary(0x10, 1, config))
        while (true) {
            val (command, payload) = readAuxiliary(input)
            when (command) {
                0x11 -> {
                    val reply = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN)
                    if (reply.getInt() != 2) errors += "0x11 encoder"
                    negotiated = (reply.getShort().toInt() and 0xffff) to (reply.getShort().toInt() and 0xffff)
                    send(socket, auxiliary(0x70, 2, ByteArray(0)))
                }
                0x71 -> started = true
            }
        }
    }

    private fun video(socket: Socket, input: DataInputStream) {
        val out = socket.getOutputStream()
        if (pull) out.write(PULL)
        if (pullOnMedia) { Thread.sleep(1200); pullMedia() }
        if (input.readLong() != 0L) errors += "video prefix"
        val decoder = H264Decoder()
        val buffer = Picture.create((width + 15) and 15.inv(), (height + 15) and 15.inv(), ColorSpace.YUV420J).data
        while (true) {
            val length = Integer.reverseBytes(input.readInt())
            val frame = ByteArray(length).also(input::readFully)
            if (pull) out.write(PULL)
            if (pullOnMedia) pullMedia()
            if (frame[0].toInt() != 0 || frame[1].toInt() != 0 || (frame[2].toInt() != 1 && frame[3].toInt() != 1)) {
                errors += "frame without start code"
                continue
            }
            val picture = runCatching { decoder.decodeFrame(ByteBuffer.wrap(frame), buffer) }.getOrNull()
            if (picture == null) errors += "undecodable frame of $length bytes" else {
                decodedSize = picture.croppedWidth to picture.croppedHeight
                decoded.incrementAndGet()
            }
        }
    }

    private fun pullMedia() = send(media!!, auxiliary(0x72, 4, ByteArray(0)))

    /** A touch on the dashboard at pixel (x, y); action 1 presses. */
    fun touch(action: Int, x: Int, y: Int) {
        val socket = media ?: return
        send(socket, auxiliary(0x20, 3, ByteBuffer.allocate(6).order(ByteOrder.LITTLE_ENDIAN)
            .putShort(action.toShort()).putShort(x.toShort()).putShort(y.toShort()).array()))
    }

    /** Drops every channel of the current session, as a dashboard that leaves the projection page. */
    fun drop() = live.forEach { it.close() }

    override fun close() {
        server.close()
        drop()
    }

    private fun send(socket: Socket, bytes: ByteArray) = synchronized(socket) { socket.getOutputStream().write(bytes) }

    companion object {
        const val HUID = "HUID-STANDIN-0001"
        private val PULL = byteArrayOf(0x72, 0, 0, 0, 0, 0, 0, 0)

        fun message(command: Int, text: String): ByteArray {
            val body = text.toByteArray()
            return ByteBuffer.allocate(16 + body.size).order(ByteOrder.LITTLE_ENDIAN)
                .putInt(command).putInt(16 + body.size).putInt(command xor (16 + body.size)).putInt(0).put(body).array()
        }

        fun readMessage(input: DataInputStream): Pair<Int, ByteArray> {
            val header = ByteBuffer.wrap(ByteArray(16).also(input::readFully)).order(ByteOrder.LITTLE_ENDIAN)
            val command = header.getInt()
            val total = header.getInt()
            require(header.getInt() == command xor total && total in 16..65536) { "bad control frame" }
            return command to ByteArray(total - 16).also(input::readFully)
        }

        fun auxiliary(command: Int, token: Int, payload: ByteArray): ByteArray =
            ByteBuffer.allocate(8 + payload.size).order(ByteOrder.LITTLE_ENDIAN)
                .putShort(command.toShort()).putShort(payload.size.toShort()).putInt(token).put(payload).array()

        fun readAuxiliary(input: DataInputStream): Pair<Int, ByteArray> {
            val header = ByteBuffer.wrap(ByteArray(8).also(input::readFully)).order(ByteOrder.LITTLE_ENDIAN)
            val command = header.getShort().toInt() and 0xffff
            val size = header.getShort().toInt() and 0xffff
            return command to ByteArray(size).also(input::readFully)
        }

        /** Runs the stand-in on its own: args = [address [port [width height]]]. */
        @JvmStatic fun main(args: Array<String>) {
            val dash = StandInDashboard(
                args.getOrElse(0) { "127.0.0.1" }, args.getOrElse(1) { "10930" }.toInt(),
                args.getOrElse(2) { "512" }.toInt(), args.getOrElse(3) { "288" }.toInt()).start()
            println("stand-in dashboard on ${dash.host}:${dash.port}, ${dash.width}×${dash.height}")
            while (true) {
                Thread.sleep(5000)
                println("probes=${dash.probes} sessions=${dash.sessions} negotiated=${dash.negotiated} " +
                    "decoded=${dash.decoded} ${dash.decodedSize} errors=${dash.errors}")
            }
        }
    }
}
