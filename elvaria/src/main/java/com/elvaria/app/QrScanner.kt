package com.elvaria.app

import android.hardware.Camera
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.FrameLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import com.google.zxing.BinaryBitmap
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The QR scanner screen: the back camera's preview with the scan frame over it. Preview frames
 * (NV21) are decoded with ZXing off the main thread, one at a time; the first code read goes to
 * [onResult]. The caller holds the CAMERA permission.
 */
@Suppress("DEPRECATION")
@Composable
internal fun QrScanner(modifier: Modifier, onResult: (String) -> Unit) {
    val report by rememberUpdatedState(onResult)
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val surface = remember { SurfaceView(context) }
    AndroidView({ FrameLayout(it).apply { addView(surface); addView(ScanOverlayView(it)) } }, modifier)
    DisposableEffect(surface) {
        val camera = runCatching { Camera.open() }.getOrNull()
        // The preview shows once the surface exists; frames arrive either way.
        val display = object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                runCatching { camera?.setPreviewDisplay(holder) }
            }
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit
            override fun surfaceDestroyed(holder: SurfaceHolder) = Unit
        }
        camera?.run {
            surface.holder.addCallback(display)
            if (surface.holder.surface?.isValid == true) display.surfaceCreated(surface.holder)
            setDisplayOrientation(90)
            val size = parameters.previewSize
            var busy = false
            var done = false
            setPreviewCallback { frame, _ ->
                if (busy || done) return@setPreviewCallback
                busy = true
                scope.launch {
                    val text = withContext(Dispatchers.Default) { decode(frame, size.width, size.height) }
                    busy = false
                    if (text != null && !done) {
                        done = true
                        report(text)
                    }
                }
            }
            startPreview()
        }
        onDispose {
            surface.holder.removeCallback(display)
            camera?.run { setPreviewCallback(null); release() }
        }
    }
}

/** The text of the QR code in an NV21 frame, or null when none is read. */
private fun decode(frame: ByteArray, width: Int, height: Int): String? = runCatching {
    val luminance = PlanarYUVLuminanceSource(frame, width, height, 0, 0, width, height, false)
    QRCodeReader().decode(BinaryBitmap(HybridBinarizer(luminance))).text
}.getOrNull()
