/*
 * Decodes a protobuf-style wire-format payload into sample rate, channel count and sample width,
 * returning null on any malformed or unsupported input. parse walks tag/value pairs with a local
 * varint reader that shares the cursor p. Only varint fields 1 to 3 are kept, and other known wire
 * types are skipped.
 */
package com.elvaria.app

/** Audio parameters carried inside a CarLife audio format frame. */
data class CarLifeAudioFormat(
    val rate: Int,
    val channels: Int,
    val bits: Int = 16,
) {
    /**
     * Bytes per frame across all channels; for example, 2 channels of 16 bits give 4.
     */
    val frameBytes: Int get() = channels * bits / 8

    companion object {
        fun parse(payload: ByteArray): CarLifeAudioFormat? {
            var p = 0
            fun varint(): Long? {
                var result = 0L
                var shift = 0
                while (p < payload.size) {
                    val value = payload[p++].toInt() and 0xFF
                    // At shift 63 only one bit of the Long remains, so a larger byte or a
                    // continuation would overflow and is rejected.
                    if (shift == 63 && value > 1) return null
                    result = result or ((value and 0x7F).toLong() shl shift)
                    if (value and 0x80 == 0) return result
                    if (shift == 63) return null
                    shift += 7
                }
                return null
            }
            var rate = 0L; var channelMode = 0L; var bitMode = 16L
            while (p < payload.size) {
                val key = varint() ?: return null
                // Rejects a key of zero, or one whose top bit made it negative.
                if (key <= 0) return null
                when ((key and 7L).toInt()) {
                    0 -> {
                        val value = varint() ?: return null
                        when (key ushr 3) { 1L -> rate = value; 2L -> channelMode = value; 3L -> bitMode = value }
                    }
                    1 -> if (payload.size - p < 8) return null else p += 8
                    2 -> {
                        val n = varint() ?: return null
                        // A length-delimited field must fit in the bytes that remain.
                        if (n < 0 || n > payload.size - p) return null
                        p += n.toInt()
                    }
                    5 -> if (payload.size - p < 4) return null else p += 4
                    else -> return null
                }
            }
            // Missing fields keep their defaults, so an absent rate (0) fails here, while bit
            // width falls back to 16.
            if (rate !in 7_350..96_000) return null
            val channels = when (channelMode) {
                1L, 4L -> 1
                2L, 12L -> 2
                else -> return null
            }
            val bits = when (bitMode) {
                16L, 2L -> 16
                8L, 3L -> 8
                else -> return null
            }
            return CarLifeAudioFormat(rate.toInt(), channels, bits)
        }
    }
}
