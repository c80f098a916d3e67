package com.lanvevio.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.car.app.connection.CarConnection
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Observer
import com.lanvevio.app.TripRecorder
import java.util.Locale

// Opens the car's parked location in a maps app; failures to start the activity are ignored.
private fun openCarLocation(context: Context, lat: Double, lon: Double) {
    // Locale.US keeps a dot as the decimal separator; a comma-decimal locale would corrupt the
    // coordinates in the query.
    val uri = Uri.parse("geo:0,0?q=%.6f,%.6f(My car)".format(Locale.US, lat, lon))
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
}

/** True when an Android Auto projection is connected or a trip is being recorded. */
@Composable
fun rememberCarConnected(): Boolean {
    val context = LocalContext.current
    // Starts as not connected until the first connection type arrives.
    val state = remember { mutableStateOf(CarConnection.CONNECTION_TYPE_NOT_CONNECTED) }
    DisposableEffect(Unit) {
        // The application context lets the observer outlive no activity; onDispose removes it when
        // the composable leaves.
        val type = CarConnection(context.applicationContext).type
        val observer = Observer<Int> { state.value = it }
        type.observeForever(observer)
        onDispose { type.removeObserver(observer) }
    }
    return state.value == CarConnection.CONNECTION_TYPE_PROJECTION ||
        TripRecorder.recordingTripId != null
}

@Composable
private fun FuelRing(pct: Float?, color: Color, modifier: Modifier) {
    val track = MaterialTheme.colorScheme.surfaceVariant
    Box(modifier, contentAlignment = Alignment.Center) {
        Canvas(Modifier.matchParentSize()) {
            // Insetting by half the stroke keeps the stroke inside the canvas: a 200px box with a
            // 20px stroke gets a 180px arc at (10, 10).
            val stroke = 10.dp.toPx()
            val inset = stroke / 2
            val arcSize = Size(size.width - stroke, size.height - stroke)
            val topLeft = Offset(inset, inset)
            // gauge from 7:30 to 4:30 (270° sweep)
            drawArc(
                color = track, startAngle = 135f, sweepAngle = 270f, useCenter = false,
                topLeft = topLeft, size = arcSize, style = Stroke(stroke, cap = StrokeCap.Round),
            )
            // Null or non-positive values leave only the grey track.
            if (pct != null && pct > 0) {
                // pct is a 0–100 percentage; clamping caps the sweep at 270°, so 50 gives 135°.
                val frac = (pct / 100f).coerceIn(0f, 1f)
                drawArc(
                    color = color, startAngle = 135f, sweepAngle = frac * 270f, useCenter = false,
                    topLeft = topLeft, size = arcSize, style = Stroke(stroke, cap = StrokeCap.Round),
                )
            }
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
            val v = if (pct != null) "${Fmt.int(pct)}%" else "—"
            Text(v, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            Text("Fuel", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
    }
}
