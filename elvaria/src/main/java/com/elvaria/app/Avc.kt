package com.elvaria.app

import com.elvaria.app.carlife.AvcStream
import java.nio.ByteBuffer

/** H.264 helpers over Annex-B buffers, shared by the CarLife sessions and the encoder loop. */
object Avc {
    private val START = byteArrayOf(0, 0, 0, 1)

    /** The unit in Annex-B form: AVCC is converted, bytes before the first start code are cut. */
    @JvmStatic
    fun annexB(data: ByteArray): ByteArray = AvcStream.normalize(data) ?: data

    /** Whether the Annex-B buffer holds a NAL unit of [type] (5 IDR, 7 SPS, 8 PPS). */
    @JvmStatic
    fun hasNal(data: ByteArray, type: Int): Boolean =
        AvcStream.nals(data).any { (data[it[0]].toInt() and 0x1F) == type }

    /** The NAL unit of [type] with a 00 00 00 01 start code, as MediaCodec takes csd-0/csd-1. */
    @JvmStatic
    fun parameterSet(data: ByteArray, type: Int): ByteArray? = AvcStream.findNal(data, type)?.let { START + it }

    @JvmStatic
    fun join(first: ByteArray, second: ByteArray): ByteArray = first + second

    /** The remaining bytes of [buffer], copied without moving its position. */
    @JvmStatic
    fun bytes(buffer: ByteBuffer): ByteArray = ByteArray(buffer.remaining()).also { buffer.duplicate().get(it) }
}
