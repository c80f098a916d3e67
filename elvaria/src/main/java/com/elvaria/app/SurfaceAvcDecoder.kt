/*
 * Decodes H.264 frames onto a caller-supplied Surface. The codec is created lazily from the first
 * key frame that carries SPS and PPS, and frames that arrive before it are dropped. attach swaps
 * the Surface and closes the codec, so the next key frame rebuilds it. Output is drained before
 * and after each input, rendered at once, and counted by a listener tied to the current instance.
 */
package com.elvaria.app

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Handler
import android.view.Surface
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicLong

/** 把 H.264 解码到外部提供的 Surface。 */
class SurfaceAvcDecoder(private val callbackHandler: Handler) {
    private var codec: MediaCodec? = null
    private var surface: Surface? = null
    // 渲染帧计数；回调只计当前活动解码器实例的帧。
    private val rendered = AtomicLong()
    val framesRendered: Long get() = rendered.get()
    /**
     * Width and height start as the size passed at creation. They are replaced by the
     * crop-adjusted output size once the decoder reports its format.
     */
    var width = 0; private set
    var height = 0; private set
    /**
     * Counts frames lost because no input buffer freed within 10 ms. Each drop also closes the
     * codec, so decoding restarts at the next key frame.
     */
    var dropped = 0L; private set
    @Volatile private var activeDecoder: MediaCodec? = null
    // 有 Surface 但尚未用关键帧建好解码器时为 true，此前的非关键帧会直接丢弃。
    val needsKeyFrame: Boolean get() = surface?.isValid == true && codec == null

    fun attach(next: Surface?) {
        // For the same Surface the running codec is kept. Any other Surface needs a new codec,
        // because the codec is bound to the Surface it was configured with.
        if (next === surface) return
        closeCodec(); surface = next
    }

    fun feed(data: ByteArray, key: Boolean, sps: ByteArray?, pps: ByteArray?, pts: Long, w: Int, h: Int) {
        // With no valid Surface the frame is discarded and the codec is left untouched.
        val active = surface?.takeIf { it.isValid } ?: return
        if (codec == null) {
            // The codec cannot be configured without csd-0 and csd-1, so non-key frames and key
            // frames lacking SPS or PPS are dropped until a full key frame arrives.
            if (!key || sps == null || pps == null) return
            val created = MediaCodec.createDecoderByType("video/avc")
            try {
                val format = MediaFormat.createVideoFormat("video/avc", w, h).apply {
                    setByteBuffer("csd-0", ByteBuffer.wrap(sps))
                    setByteBuffer("csd-1", ByteBuffer.wrap(pps))
                    setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2 * 1024 * 1024)
                }
                created.configure(format, active, null, 0)
                // 用实例引用校验：已关闭或被替换的旧实例的回调不计帧。
                created.setOnFrameRenderedListener(
                    { decoder, _, _ -> if (activeDecoder === decoder) rendered.incrementAndGet() },
                    callbackHandler,
                )
                created.start(); codec = created; activeDecoder = created; width = w; height = h
            } catch (failure: Exception) {
                // The exception propagates while codec stays null, so the next complete key frame
                // tries again.
                created.release()
                throw failure
            }
        }
        val decoder = checkNotNull(codec)
        // Draining first frees output buffers, which can let an input buffer become available.
        drain(decoder)
        // The timeout is 10000 microseconds.
        val index = decoder.dequeueInputBuffer(10_000)
        if (index < 0) {
            dropped++; closeCodec(); return
        }
        val input = checkNotNull(decoder.getInputBuffer(index))
        input.clear()
        if (input.remaining() < data.size) throw IllegalStateException("CarLife 视频帧大于解码缓冲区")
        input.put(data)
        decoder.queueInputBuffer(index, 0, data.size, pts, 0)
        drain(decoder)
    }

    private fun drain(decoder: MediaCodec) {
        val info = MediaCodec.BufferInfo()
        while (true) {
            // With a zero timeout this never blocks. The loop ends at the first negative index
            // that is not a format change, such as INFO_TRY_AGAIN_LATER.
            when (val index = decoder.dequeueOutputBuffer(info, 0L)) {
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                    val format = decoder.outputFormat
                    width = format.size("width", "crop-left", "crop-right")
                    height = format.size("height", "crop-top", "crop-bottom")
                }
                else -> {
                    if (index < 0) return
                    // Buffers holding data are rendered to the Surface, and empty ones are
                    // released without rendering.
                    decoder.releaseOutputBuffer(index, info.size > 0)
                }
            }
        }
    }

    private fun MediaFormat.size(full: String, left: String, right: String): Int =
        if (containsKey(right)) getInteger(right) + 1 - (if (containsKey(left)) getInteger(left) else 0)
        else getInteger(full)

    fun closeCodec() {
        val decoder = codec ?: return
        // Clearing activeDecoder before stop means late render callbacks from this instance are no
        // longer counted.
        codec = null; activeDecoder = null
        // stop can throw for a codec in an error state, and runCatching still lets release run.
        runCatching { decoder.stop() }
        decoder.release()
    }
}
