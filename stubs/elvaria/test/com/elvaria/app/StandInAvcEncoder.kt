// Stand-in for the phone's hardware H.264 encoder, a device Robolectric lacks: a MediaCodec shadow
// and a registered "video/avc" encoder that turns each YUV 4:2:0 input image into real H.264
// Baseline (jcodec: SPS, PPS and IDR, then P frames). Like an encoder without surface input, it
// refuses COLOR_FormatSurface, so MirrorSession takes its YUV path. Tests use
// @Config(shadows = [StandInAvcEncoder::class]) and call StandInAvcEncoder.install().
package com.elvaria.app

import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaFormat
import java.nio.ByteBuffer
import org.jcodec.codecs.h264.H264Encoder
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

@Implements(MediaCodec::class)
class StandInAvcEncoder : ShadowMediaCodec() {
    /** The input image over input buffer [index]: three I420 planes. */
    @Implementation
    protected fun getImage(input: Boolean, index: Int): Image? {
        val buffer = getBuffer(input, index) ?: return null
        val format = getInputFormat()
        val width = format.getInteger(MediaFormat.KEY_WIDTH)
        val height = format.getInteger(MediaFormat.KEY_HEIGHT)
        fun plane(offset: Int, rowStride: Int): Image.Plane = object : Image.Plane() {
            override fun getRowStride() = rowStride
            override fun getPixelStride() = 1
            override fun getBuffer(): ByteBuffer = buffer.duplicate().position(offset).slice()
        }
        val planes = arrayOf(plane(0, width), plane(width * height, width / 2), plane(width * height * 5 / 4, width / 2))
        return object : Image() {
            override fun getFormat() = android.graphics.ImageFormat.YUV_420_888
            override fun getWidth() = width
            override fun getHeight() = height
            override fun getTimestamp() = 0L
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes() = planes
            override fun close() {}
        }
    }

    private class Encoder : CodecConfig.Codec {
        private var encoder = H264Encoder.createH264Encoder()
        private var width = 0
        private var height = 0

        /**
         * Only the colour format, width and height are read from the format. Bit rate, frame rate
         * and key-frame interval are ignored, unlike a real MediaCodec encoder, which is
         * configured by them.
         */
        override fun onConfigured(format: MediaFormat, surface: android.view.Surface?, crypto: android.media.MediaCrypto?, flags: Int) {
            check(format.getInteger(MediaFormat.KEY_COLOR_FORMAT) != CodecCapabilities.COLOR_FormatSurface) {
                "stand-in encoder takes no surface input"
            }
            width = format.getInteger(MediaFormat.KEY_WIDTH)
            height = format.getInteger(MediaFormat.KEY_HEIGHT)
            encoder = H264Encoder.createH264Encoder()
        }

        override fun process(input: ByteBuffer, output: ByteBuffer) {
            val picture = Picture.create(width, height, ColorSpace.YUV420J)
            for (plane in 0..2) picture.getPlaneData(plane).let { data ->
                for (i in data.indices) data[i] = ((input.get().toInt() and 0xff) - 128).toByte()
            }
            output.put(encoder.encodeFrame(picture, ByteBuffer.allocate(width * height * 2)).data)
        }
    }

    companion object {
        const val NAME = "OMX.standin.avc.encoder"

        fun install() {
            val format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080)
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(NAME).setIsEncoder(true)
                .setIsHardwareAccelerated(true).setCapabilities(
                    MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true)
                        .setProfileLevels(arrayOf(CodecProfileLevel().apply {
                            profile = CodecProfileLevel.AVCProfileBaseline
                            level = CodecProfileLevel.AVCLevel4
                        }))
                        .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible)).build()).build())
            ShadowMediaCodec.addEncoder(NAME, CodecConfig(1280 * 720 * 3 / 2, 1 shl 20, Encoder()))
        }
    }
}
