package com.elvaria.app

/**
 * When the encoder loop submits a frame. A fresh source frame goes out on the 1000/fps clock; with
 * nothing new, the last picture is repeated only as a keep-alive at the slowest rate (5 fps).
 */
object FramePacing {
    private const val KEEP_ALIVE_MS = 200L

    private fun interval(fps: Int): Long = 1_000L / fps.coerceAtLeast(1)

    @JvmStatic
    fun shouldSubmit(now: Long, nextFrameAt: Long, lastSubmitAt: Long, hasFreshFrame: Boolean, fps: Int): Boolean {
        if (now < nextFrameAt) return false
        // The first frame is due at once.
        if (lastSubmitAt < 0 || hasFreshFrame) return true
        return now - lastSubmitAt >= maxOf(KEEP_ALIVE_MS, interval(fps))
    }

    /** One interval after the last deadline; after a stall it counts from now, so no burst follows. */
    @JvmStatic
    fun nextDeadline(submitAt: Long, nextFrameAt: Long, fps: Int): Long {
        val next = nextFrameAt + interval(fps)
        return if (next <= submitAt) submitAt + interval(fps) else next
    }
}
