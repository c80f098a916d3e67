// Stand-in for the phone's AAC decoder ("audio/mp4a-latm"), a device Robolectric lacks: registered
// with Robolectric's MediaCodec shadow, it decodes each raw AAC-LC frame to 16-bit little-endian PCM
// with JAAD (served inside org.jcodec:jcodec), configured from the format's csd-0. Tests call install().
package com.elvaria.app

import android.media.MediaCrypto
import android.media.MediaFormat
import android.view.Surface
import java.nio.ByteBuffer
import net.sourceforge.jaad.aac.Decoder
import net.sourceforge.jaad.aac.SampleBuffer
import org.robolectric.shadows.ShadowMediaCodec

object StandInAacDecoder : ShadowMediaCodec.CodecConfig.Codec {
    private var decoder: Decoder? = null

    fun install() = ShadowMediaCodec.addDecoder("audio/mp4a-latm", ShadowMediaCodec.CodecConfig(8192, 16384, this))

    override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
        val config = format.getByteBuffer("csd-0")!!
        decoder = Decoder(ByteArray(config.remaining()).also { config.duplicate().get(it) })
    }

    override fun process(input: ByteBuffer, output: ByteBuffer) {
        val frame = ByteArray(input.remaining()).also(input::get)
        val pcm = SampleBuffer().apply { isBigEndian = false }
        decoder!!.decodeFrame(frame, pcm)
        output.put(pcm.data)
    }
}
