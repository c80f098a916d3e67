// Stand-in for the phone's camera under Robolectric: a shadow of android.hardware.Camera that
// remembers the camera whose preview started and shows it a picture, a QR code that ZXing's
// encoder draws from the given text in UTF-8 as a dashboard shows it, handed to the preview callback as an NV21 frame.
// Tests take it with @Config(shadows = [CameraStandIn::class]).
package com.elvaria.app

import android.hardware.Camera
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCamera

@Suppress("DEPRECATION")
@Implements(Camera::class)
class CameraStandIn : ShadowCamera() {
    @Implementation
    override fun startPreview() {
        super.startPreview()
        previewing = this
    }

    @Implementation
    override fun release() {
        super.release()
        if (previewing === this) previewing = null
    }

    companion object {
        private var previewing: CameraStandIn? = null

        /** Holds a QR code of [text] in front of the camera for one preview frame. */
        fun show(text: String) {
            val camera = checkNotNull(previewing) { "no camera preview" }
            val size = camera.getParameters().previewSize
            val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height, size.height,
                mapOf(EncodeHintType.CHARACTER_SET to "UTF-8"))
            val left = (size.width - code.width) / 2
            val frame = ByteArray(size.width * size.height * 3 / 2) { 128.toByte() }
            for (y in 0 until size.height) for (x in 0 until size.width) {
                val dark = x - left in 0 until code.width && y < code.height && code[x - left, y]
                frame[y * size.width + x] = if (dark) 0 else 255.toByte()
            }
            camera.invokePreviewCallback(frame)
        }
    }
}
