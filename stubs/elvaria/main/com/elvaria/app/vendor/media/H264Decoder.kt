// Stand-in for the vendor H.264 decoder (com.elvaria.app.vendor.media), outside code that cannot
// be had, with only the members ProjectionService calls. It decodes the CarLife stream (Annex-B,
// the first input SPS+PPS+IDR) with the device's MediaCodec AVC decoder and, where the device has
// none (as under Robolectric), with the pure-Java decoder of org.jcodec:jcodec, and hands on each
// picture as a Bitmap at the output size.
package com.elvaria.app.vendor.media

import android.graphics.Bitmap
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import java.nio.ByteBuffer
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture

class H264Decoder(private val listener: Listener, outWidth: Int, outHeight: Int) {
    interface Listener {
        fun onDecoderError(message: String)
        fun onDecoderReady(width: Int, height: Int)
        fun onFrameRendered(count: Long, luminance: Int)
        fun onBitmap(bitmap: Bitmap)
    }

    @Volatile private var outW = outWidth
    @Volatile private var outH = outHeight
    private var codec: MediaCodec? = null
    private var software: org.jcodec.codecs.h264.H264Decoder? = null
    private var planes: Array<ByteArray>? = null
    private var frames = 0L
    private var released = false

    @Synchronized
    fun feed(data: ByteArray, offset: Int, length: Int, ptsUs: Long, srcWidth: Int, srcHeight: Int) {
        if (released) return
        try {
            if (codec == null && software == null) {
                val format = MediaFormat.createVideoFormat(MIME, srcWidth, srcHeight)
                val name = MediaCodecList(MediaCodecList.REGULAR_CODECS).findDecoderForFormat(format)
                if (name == null) {
                    software = org.jcodec.codecs.h264.H264Decoder()
                } else {
                    format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
                    codec = MediaCodec.createByCodecName(name).apply { configure(format, null, null, 0); start() }
                }
            }
            val hardware = codec
            if (hardware != null) decode(hardware, data, offset, length, ptsUs) else decode(data, offset, length, srcWidth, srcHeight)
        } catch (error: Exception) {
            listener.onDecoderError("仪表解码失败：${error.message ?: error.javaClass.simpleName}")
        }
    }

    fun setOutputSize(width: Int, height: Int) { outW = width; outH = height }

    @Synchronized
    fun release() {
        released = true
        runCatching { codec?.stop() }
        runCatching { codec?.release() }
        codec = null; software = null; planes = null
    }

    private fun decode(c: MediaCodec, data: ByteArray, offset: Int, length: Int, ptsUs: Long) {
        val input = c.dequeueInputBuffer(10_000)
        if (input >= 0) {
            checkNotNull(c.getInputBuffer(input)).apply { clear(); put(data, offset, length) }
            c.queueInputBuffer(input, 0, length, ptsUs, 0)
        }
        val info = MediaCodec.BufferInfo()
        while (true) {
            val output = c.dequeueOutputBuffer(info, 0)
            if (output == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) continue
            if (output < 0) return
            c.getOutputImage(output)?.use { image ->
                val p = image.planes
                emit(image.width, image.height, full = false) { plane, x, y ->
                    p[plane].buffer.get(y * p[plane].rowStride + x * p[plane].pixelStride).toInt() and 0xFF
                }
            }
            c.releaseOutputBuffer(output, false)
        }
    }

    private fun decode(data: ByteArray, offset: Int, length: Int, srcWidth: Int, srcHeight: Int) {
        val decoder = software ?: return
        val w = (srcWidth + 15) and 15.inv()
        val h = (srcHeight + 15) and 15.inv()
        val buffer = planes?.takeIf { it[0].size >= w * h } ?: Picture.create(w, h, ColorSpace.YUV420J).data.also { planes = it }
        val picture = decoder.decodeFrame(ByteBuffer.wrap(data, offset, length), buffer) ?: return
        // jcodec keeps samples as signed bytes, value - 128.
        emit(picture.croppedWidth, picture.croppedHeight, full = true) { plane, x, y ->
            picture.getPlaneData(plane)[y * picture.getPlaneWidth(plane) + x] + 128
        }
    }

    /** Converts one YUV 4:2:0 picture to ARGB, scales it to the output size and hands it on. */
    private inline fun emit(width: Int, height: Int, full: Boolean, sample: (Int, Int, Int) -> Int) {
        val pixels = IntArray(width * height)
        var luma = 0L
        for (y in 0 until height) for (x in 0 until width) {
            val l = sample(0, x, y).also { luma += it }
            val c = if (full) l * 256 else (l - 16) * 298
            val u = sample(1, x / 2, y / 2) - 128
            val v = sample(2, x / 2, y / 2) - 128
            val r = ((c + 359 * v) shr 8).coerceIn(0, 255)
            val g = ((c - 88 * u - 183 * v) shr 8).coerceIn(0, 255)
            val b = ((c + 454 * u) shr 8).coerceIn(0, 255)
            pixels[y * width + x] = (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        }
        val frame = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
        val out = if (width == outW && height == outH) frame else Bitmap.createScaledBitmap(frame, outW, outH, true)
        if (++frames == 1L) listener.onDecoderReady(width, height)
        listener.onBitmap(out)
        listener.onFrameRendered(frames, (luma / pixels.size.coerceAtLeast(1)).toInt())
        if (out !== frame) out.recycle()
        frame.recycle()
    }

    private companion object {
        const val MIME = "video/avc"
    }
}
