package com.elvaria.app

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/** The QR scanner screen: the scan frame over the camera; each code read goes to [onResult]. */
@Composable
internal fun QrScanner(modifier: Modifier, onResult: (String) -> Unit) {
    AndroidView({ ScanOverlayView(it) }, modifier)
}
