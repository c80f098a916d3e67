// Stand-in for the vendor H.264 decoder (com.elvaria.app.vendor.media), which is outside code
// that cannot be had: decodes an Annex-B stream to Bitmaps at the output size.
package com.elvaria.app.vendor.media

import android.graphics.Bitmap

class H264Decoder(private val listener: Listener, outWidth: Int, outHeight: Int) {
    interface Listener {
        fun onDecoderError(message: String)
        fun onDecoderReady(width: Int, height: Int)
        fun onFrameRendered(count: Long, luminance: Int)
        fun onBitmap(bitmap: Bitmap)
    }

    @Volatile private var outW = outWidth
    @Volatile private var outH = outHeight

    fun feed(data: ByteArray, offset: Int, length: Int, ptsUs: Long, srcWidth: Int, srcHeight: Int) {}
    fun setOutputSize(width: Int, height: Int) { outW = width; outH = height }
    fun release() {}
}
