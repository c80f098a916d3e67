package com.lanvevio.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.lanvevio.app.data.TripDb
import java.time.YearMonth
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Built once with the default locale when the file loads, so a later locale change is not
 * reflected in month names.
 */
private val monthFmt = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault())

@Composable
fun MonthHeader(m: YearMonth, days: List<DaySummary> = emptyList()) {
    val cs = MaterialTheme.colorScheme
    Row(
        Modifier.fillMaxWidth().padding(start = 4.dp, top = 12.dp, end = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        Text(
            monthFmt.format(m).uppercase(),
            color = cs.onSurfaceVariant,
            letterSpacing = MaterialTheme.typography.labelLarge.letterSpacing * 1.5f,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.weight(1f),
        )
        // With no days, the summary is hidden. A count of 1 reads "1 trip", while 0 or 2 read
        // "trips".
        if (days.isNotEmpty()) {
            val trips = days.sumOf { it.trips.size }
            val km = days.sumOf { it.distanceM }
            Text(
                text = "${Fmt.km(km)} km · $trips trip${if (trips == 1) "" else "s"}",
                style = MaterialTheme.typography.labelMedium,
                color = cs.onSurfaceVariant,
            )
        }
    }
}

@Composable
fun RouteShape(trips: List<TripDb.Trip>, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Cache key built from each trip's id and end time
    val key = trips.joinToString(",") { "${it.id}:${it.endMs}" }
    val shapeList = ShapeCache.map[key]
    // Computes the shape off the main thread only when it is not cached yet
    val shapeDelegate = produceState<List<List<Pair<Double, Double>>>?>(initialValue = shapeList, key1 = key) {
        // A cache hit seeds the initial value, so the IO work runs only on a miss. A new end time
        // gives a new key and forces a rebuild.
        if (value == null) {
            val computed = withContext(Dispatchers.IO) { buildRouteShape(context, trips) }
            // Stored before publishing, so any other card with the same key reuses it.
            ShapeCache.map[key] = computed
            value = computed
        }
    }
    val lineColor = MaterialTheme.colorScheme.primary
    Canvas(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.07f)),
    ) {
        // Sizes are in dp. At density 3, the stroke is 15px and the inset is 18px.
        val strokePx = 5f * density
        val insetPx = 6f * density
        // While the shape is still null, only the tinted background is drawn.
        shapeDelegate.value?.forEach { track ->
            drawProjectedTrack(
                normalized = track,
                color = lineColor,
                width = size.width,
                height = size.height,
                strokePx = strokePx,
                insetPx = insetPx,
            )
        }
    }
}
