package com.elvaria.app.carlife

/** HU side of the CarLife+ link (CarOne engine): connects to the sender's channels. */
class CarlifePlusLink {
    enum class FirstFrame { HANDSHAKE }

    interface Listener {
        fun onFrame(frame: CarlifeFrame)
        fun onState(text: String, connected: Int, total: Int)
        fun onNeedCarPlus(round: Int, attempt: Int)
        fun onRoundEnd(round: Int, reason: String)
        fun onPeerSize(width: Int, height: Int)
        fun onPeerProfile(width: Int, height: Int)
    }

    @Volatile var isRunning = false; private set

    fun setCarScreen(width: Int, height: Int) {}
    fun setFirstFrame(first: FirstFrame) {}
    fun setListener(listener: Listener) {}
    fun setTarget(host: String, connectTimeoutMs: Int) {}
    fun start() {}
    fun stop() {}
    fun resendEncoderSize() {}
    fun sendTouch(msgId: Int, body: ByteArray): Boolean = false
    fun sessionKey(): ByteArray? = null

    companion object {
        @JvmStatic
        fun hex(b: ByteArray, off: Int, len: Int): String =
            (off until off + len).joinToString("") { String.format("%02x", b[it].toInt() and 0xFF) }
    }
}
