// Stand-in for the vendor CarLife head-unit library (com.elvaria.app.vendor.carlife), which is
// outside code that cannot be had: a small HU-side client over the CarLife TCP channels, with
// only the members ProjectionService.CarLifeSession calls.
package com.elvaria.app.vendor.carlife

class CarLifeLink(private val callback: Callback, width: Int, height: Int, private val fps: Int) {
    interface Callback {
        fun onState(message: String)
        fun onVideoInit(width: Int, height: Int, framesPerSecond: Int)
        fun onAudio(tts: Boolean, messageId: Int, payload: ByteArray)
        fun onVideoFrame(avcc: ByteArray, dts: Long)
        fun onClosed(reason: String)
    }

    @Volatile var canvasWidth = width; private set
    @Volatile var canvasHeight = height; private set
    @Volatile var channelsConnected = false; private set
    @Volatile var isClosed = false; private set
    @Volatile private var targets = listOf("127.0.0.1")

    fun setTargets(hosts: List<String>) { targets = hosts }
    fun connect(timeoutMs: Int) {}
    fun touch(action: Int, x: Int, y: Int): Boolean = false
    fun requestKeyframe() {}
    fun stop() { isClosed = true }
}
