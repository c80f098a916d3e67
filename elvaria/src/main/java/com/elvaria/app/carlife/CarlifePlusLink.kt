/*
 * Keeps a TCP link to one host alive, round after round. start() runs rounds() on a daemon thread.
 * That thread retries the command connection every RETRY_MS and then runs handshake(), which reads
 * command frames until the stream ends, a read fails or stop() is called. Each data channel
 * connected during the handshake gets a reader thread of its own, and that thread closes the
 * command socket when it fails. The list of open lines and the session key are shared by all these
 * threads and by callers of sendTouch and resendEncoderSize, and both are cleared when a round
 * ends.
 */
package com.elvaria.app.carlife

import android.os.Build
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList

/**
 * HU side of the CarLife+ link (CarOne engine). Each round connects the command channel, says
 * hello, sends the device info, the feature config and an RSA public key, takes the sender's
 * AES seed, connects the other six channels, asks for the car screen's encode size and starts
 * the encoder; every frame read on a data channel goes to the listener. A broken channel ends
 * the round, and the next round starts until stop().
 */
class CarlifePlusLink {
    /** How a round opens; the hello handshake is the only opening this link has. */
    enum class FirstFrame { HANDSHAKE }

    /**
     * Callbacks arrive on worker threads: onFrame on the per-channel reader threads, and onState,
     * onNeedCarPlus, onRoundEnd and onPeerSize on the round thread.
     */
    interface Listener {
        fun onFrame(frame: CarlifeFrame)
        fun onState(text: String, connected: Int, total: Int)
        fun onNeedCarPlus(round: Int, attempt: Int)
        fun onRoundEnd(round: Int, reason: String)
        fun onPeerSize(width: Int, height: Int)
        fun onPeerProfile(width: Int, height: Int)
    }

    /**
     * One connected channel. send is synchronized so that frames from different threads, such as
     * touch from a caller and commands from the round thread, never interleave on the stream, and
     * each frame gets the next sequence number, starting at 1.
     */
    private class Line(val channel: CarlifeChannel, val socket: Socket) {
        val out: OutputStream = socket.getOutputStream()
        private var sequence = 0L
        @Synchronized fun send(msgId: Int, body: ByteArray) =
            CarlifeFrame.of(channel, msgId, body).write(out, ++sequence)
    }

    @Volatile private var listener: Listener? = null
    @Volatile private var host = PeerPick.SELF
    @Volatile private var connectTimeoutMs = 3_000
    /**
     * The car screen of 768×432 unless setCarScreen changes it; it sets the encoder size request
     * and is the fallback when the peer's reply lacks a width or height.
     */
    @Volatile private var carWidth = 768
    @Volatile private var carHeight = 432
    /**
     * Set from the peer's AES seed and reset to null at each round's end, so sessionKey() is null
     * before the seed arrives and between rounds.
     */
    @Volatile private var key: ByteArray? = null
    @Volatile private var thread: Thread? = null
    /**
     * Copy-on-write because the round thread adds and clears lines while other threads look them
     * up; its size is the connected count that state() reports.
     */
    private val lines = CopyOnWriteArrayList<Line>()
    @Volatile var isRunning = false
        private set

    fun setCarScreen(width: Int, height: Int) { carWidth = width; carHeight = height }
    fun setFirstFrame(first: FirstFrame) = Unit
    fun setListener(listener: Listener) { this.listener = listener }
    /**
     * Both values are read by every connect(), so a change applies to the next socket opened, even
     * within a running round.
     */
    fun setTarget(host: String, connectTimeoutMs: Int) { this.host = host; this.connectTimeoutMs = connectTimeoutMs }
    fun sessionKey(): ByteArray? = key

    @Synchronized fun start() {
        if (isRunning) return
        isRunning = true
        thread = Thread({ rounds() }, "carlife-plus").apply { isDaemon = true; start() }
    }

    /**
     * Clearing the flag first makes each loop exit at its next check. Closing the sockets then
     * breaks the blocking reads on the round and reader threads, and the interrupt wakes a
     * sleeping pause().
     */
    @Synchronized fun stop() {
        isRunning = false
        closeLines()
        thread?.interrupt()
        thread = null
    }

    /** Asks the sender to init its encoder again, which makes it send a fresh keyframe. */
    fun resendEncoderSize() {
        // Before every channel is up the handshake has not reached the encoder yet.
        if (lines.size < CarlifeChannel.entries.size) return
        // The first two entries of EncodeSize.fit's result become the width and height of the init
        // request at FPS; a failed send is swallowed here.
        val size = EncodeSize.fit(carWidth, carHeight)
        runCatching { line(CarlifeChannel.CMD)?.send(MSG_ENCODER_INIT, Pb.videoEncoderInit(size[0], size[1], FPS)) }
    }

    fun sendTouch(msgId: Int, body: ByteArray): Boolean {
        val touch = line(CarlifeChannel.TOUCH) ?: return false
        return try { touch.send(msgId, body); true } catch (_: IOException) { false }
    }

    private fun line(channel: CarlifeChannel) = lines.firstOrNull { it.channel == channel }

    /**
     * Closing the sockets ends the reader threads' blocking reads; clearing the list makes line()
     * return null and resendEncoderSize() do nothing until the next round's channels are up.
     */
    private fun closeLines() {
        lines.forEach { runCatching { it.socket.close() } }
        lines.clear()
    }

    private fun connect(channel: CarlifeChannel): Line {
        val socket = Socket()
        try {
            socket.tcpNoDelay = true
            socket.connect(InetSocketAddress(host, channel.port), connectTimeoutMs)
        } catch (error: IOException) {
            // A socket whose connect fails is closed here and never added to lines, so only live
            // connections are counted or used.
            socket.close(); throw error
        }
        return Line(channel, socket).also { lines.add(it) }
    }

    private fun state(text: String) = listener?.onState(text, lines.size, CarlifeChannel.entries.size)

    private fun rounds() {
        var round = 0
        while (isRunning) {
            round++
            var attempt = 0
            // Within a round, attempt counts failed command connects from 1 upward; each failure
            // is reported to onNeedCarPlus and followed by a RETRY_MS pause.
            var cmd: Line? = null
            while (cmd == null) {
                if (!isRunning) return
                cmd = try {
                    connect(CarlifeChannel.CMD)
                } catch (_: IOException) {
                    listener?.onNeedCarPlus(round, ++attempt)
                    if (!pause(RETRY_MS)) return
                    null
                }
            }
            // If handshake returns, the stream ended or the link was stopped; if it throws, the
            // exception's message, or its class name when it has none, becomes the reason.
            val reason = try {
                handshake(cmd)
                "车联断开连接"
            } catch (error: Exception) {
                error.message ?: error.javaClass.simpleName
            }
            // Lines and key are cleared before the listener hears of the round's end; a stopped
            // link returns without calling onRoundEnd.
            closeLines()
            key = null
            if (!isRunning) return
            listener?.onRoundEnd(round, reason)
            if (!pause(RETRY_MS)) return
        }
    }

    /**
     * Returns false when the sleep is interrupted, as stop() does, or when the link was stopped
     * during it; either way rounds() then returns.
     */
    private fun pause(ms: Long) = try { Thread.sleep(ms); isRunning } catch (_: InterruptedException) { false }

    /** Runs the command channel of one round until it ends. */
    private fun handshake(cmd: Line) {
        // A fresh key pair each round; when generate() gives null, no public key is sent and the
        // seed reaches Aes.normalizeKey as null.
        val rsa = RsaKey.generate()
        state("已连接车联命令通道 $host:${CarlifeChannel.CMD.port}")
        cmd.send(MSG_HELLO, Pb.hello())
        val input = cmd.socket.getInputStream()
        while (isRunning) {
            // A null frame means the stream ended, which ends the round normally; message ids not
            // listed below are ignored.
            val frame = CarlifeFrame.read(input, CarlifeChannel.CMD) ?: return
            when (frame.messageId) {
                MSG_VERSION_MATCH -> {
                    cmd.send(MSG_HU_INFO, Pb.deviceInfo("Android", Build.BRAND ?: "", Build.MODEL ?: "",
                        Build.VERSION.RELEASE ?: "", Build.VERSION.SDK_INT, Pb.newMdVersion()))
                    cmd.send(MSG_FEATURE_CONFIG, Pb.featureConfig(1))
                    rsa?.let { cmd.send(MSG_RSA_KEY, Pb.rsaKey(it.publicBase64())) }
                }
                MSG_MD_INFO -> {
                    state("车联已应答：${Pb.dump(frame.body, 80)}")
                    // Channels are connected in order on this thread. A connect failure throws out
                    // of handshake and ends the round, and closeLines() stops any readers already
                    // started. Only once every channel is up does resendEncoderSize() pass its
                    // count check.
                    for (channel in CarlifeChannel.entries) if (channel != CarlifeChannel.CMD) read(connect(channel), cmd)
                    state("车联通道已连接")
                    resendEncoderSize()
                }
                MSG_AES_SEED -> key = Aes.normalizeKey(rsa?.decryptSeed(frame.body))
                MSG_ENCODER_DONE -> {
                    // Fields 1 and 2 of the reply are taken as the peer's width and height, each
                    // falling back to the configured car size when absent.
                    val field = fields(frame.body)
                    listener?.onPeerSize(field[1] ?: carWidth, field[2] ?: carHeight)
                    cmd.send(MSG_ENCODER_START, ByteArray(0))
                    state("车联编码器已启动")
                }
            }
        }
    }

    /** Reads one data channel on its own thread; a failure closes its round's command channel too. */
    private fun read(line: Line, cmd: Line) = Thread({
        // Frames go to the listener on this thread until the stream ends or an IOException occurs.
        // Closing the command socket afterwards makes handshake()'s blocked read fail, so losing
        // any one channel ends the whole round.
        try {
            val input = line.socket.getInputStream()
            while (true) listener?.onFrame(CarlifeFrame.read(input, line.channel) ?: break)
        } catch (_: IOException) {
        }
        runCatching { cmd.socket.close() }
    }, "carlife-${line.channel.name.lowercase()}").apply { isDaemon = true; start() }

    companion object {
        private const val FPS = 30
        private const val RETRY_MS = 2_000L
        private const val MSG_HELLO = 0x18001
        private const val MSG_VERSION_MATCH = 0x10002
        private const val MSG_HU_INFO = 0x18003
        private const val MSG_MD_INFO = 0x10004
        private const val MSG_ENCODER_INIT = 0x18007
        private const val MSG_ENCODER_DONE = 0x10008
        private const val MSG_ENCODER_START = 0x18009
        private const val MSG_FEATURE_CONFIG = 0x18051
        private const val MSG_RSA_KEY = 0x1806b
        private const val MSG_AES_SEED = 0x1006c

        /** The varint fields of a flat protobuf message, by field number. */
        private fun fields(body: ByteArray): Map<Int, Int> {
            val out = HashMap<Int, Int>()
            var p = 0
            // Joins 7-bit groups, lowest first, until a byte without the high bit or the end of
            // the body, so a cut-off varint yields its partial value.
            fun varint(): Long {
                var value = 0L; var shift = 0
                while (p < body.size) {
                    val b = body[p++].toInt()
                    value = value or ((b and 0x7F).toLong() shl shift)
                    if (b and 0x80 == 0) break
                    shift += 7
                }
                return value
            }
            while (p < body.size) {
                val tag = varint()
                if (tag and 7L != 0L) break
                out[(tag ushr 3).toInt()] = varint().toInt()
            }
            return out
        }

        /**
         * Two lowercase hex digits per byte, for len bytes from off; for example bytes 0x0A and
         * 0xFF with off 0 and len 2 give "0aff".
         */
        @JvmStatic
        fun hex(b: ByteArray, off: Int, len: Int): String =
            (off until off + len).joinToString("") { String.format("%02x", b[it].toInt() and 0xFF) }
    }
}
