package com.elvaria.app.carlife

import java.io.ByteArrayOutputStream

/**
 * Pure validation and body encoding for CarLife touch + hard-key frames. The
 * session owns pointer identity, throttling, and stream ordering; this object owns
 * the byte format. All bodies are plain protobuf varint fields.
 */
object CarlifeTouch {
    const val ACTION_DOWN = 0
    const val ACTION_UP = 1
    const val ACTION_MOVE = 2
    const val ACTION_POINTER_DOWN = 5
    const val ACTION_POINTER_UP = 6

    const val KEY_HOME = 3
    const val KEY_BACK = 4
    const val KEY_MEDIA_PLAY_PAUSE = 85
    const val KEY_MEDIA_STOP = 86
    const val KEY_MEDIA_NEXT = 87
    const val KEY_MEDIA_PREVIOUS = 88
    const val KEY_MEDIA_PLAY = 126
    const val KEY_MEDIA_PAUSE = 127

    const val MSG_ACTION = 0x00068001
    const val MSG_DOWN = 0x00068002
    const val MSG_UP = 0x00068003
    const val MSG_MOVE = 0x00068004
    const val MSG_HARD_KEY = 0x00068008

    /** Largest display edge accepted by [validSize]. */
    const val MAX_DIM = 8192

    /**
     * ACTION_POINTER_DOWN, ACTION_POINTER_UP and any unknown action all map to MSG_MOVE.
     */
    @JvmStatic fun msgId(action: Int): Int = when (action) {
        ACTION_DOWN -> MSG_DOWN
        ACTION_UP -> MSG_UP
        ACTION_MOVE -> MSG_MOVE
        else -> MSG_MOVE
    }

    /** Fields 1..3 carry action, x and y; fields 4 and 5 ([px], [py]) are written
     *  only when non-negative. */
    @JvmStatic @JvmOverloads
    fun actionBody(action: Int, x: Int, y: Int, px: Int = -1, py: Int = -1): ByteArray {
        val sub = ByteArrayOutputStream(20)
        // Tags 8, 16, 24, 32 and 40 are fields 1 to 5 with varint wire type (field << 3). Negative
        // values are clamped to 0.
        Pb.writeVarint(sub, 8); Pb.writeVarint(sub, action.coerceAtLeast(0).toLong())
        Pb.writeVarint(sub, 16); Pb.writeVarint(sub, x.coerceAtLeast(0).toLong())
        Pb.writeVarint(sub, 24); Pb.writeVarint(sub, y.coerceAtLeast(0).toLong())
        if (px >= 0) { Pb.writeVarint(sub, 32); Pb.writeVarint(sub, px.toLong()) }
        if (py >= 0) { Pb.writeVarint(sub, 40); Pb.writeVarint(sub, py.toLong()) }
        return sub.toByteArray()
    }

    /** Two-field shape: x and y only, no action or pointer identity. */
    @JvmStatic fun body(x: Int, y: Int): ByteArray {
        val b = ByteArrayOutputStream(8)
        // In this shape field 1 holds x, not the action.
        Pb.writeVarint(b, 8); Pb.writeVarint(b, x.coerceAtLeast(0).toLong())
        Pb.writeVarint(b, 16); Pb.writeVarint(b, y.coerceAtLeast(0).toLong())
        return b.toByteArray()
    }

    @JvmStatic fun hardKeyBody(code: Int): ByteArray {
        val b = ByteArrayOutputStream(4)
        Pb.writeVarint(b, 8); Pb.writeVarint(b, code.coerceAtLeast(0).toLong())
        return b.toByteArray()
    }

    /** ACTION packing -- action in the low byte, pointer index from bit 8 up. */
    @JvmStatic fun withPointer(action: Int, index: Int): Int = action or (index shl 8)

    /**
     * Both bounds are inclusive; a zero or negative edge is rejected.
     */
    @JvmStatic fun validSize(w: Int, h: Int): Boolean =
        w in 1..MAX_DIM && h in 1..MAX_DIM
}
