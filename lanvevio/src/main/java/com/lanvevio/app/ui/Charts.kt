/*
 * Draws two Compose charts from timestamped samples and per-band durations. LineChart derives one
 * y range from every non-null value, reserves a label gutter and bottom strip on a Canvas, draws
 * the grid and labels, and then passes each series to drawSeries with its coordinate mappers.
 * drawSeries thins dense input to per-bucket extremes, turns gaps and null values into segment
 * breaks, and strokes the line over an optional gradient fill. SpeedBandBars scales each bar
 * against the largest band and indexes SpeedColors.labels and SpeedColors.bands by position, so
 * both need at least as many entries as the input list.
 */
package com.lanvevio.app.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Canvas-drawn line chart of one or more time series over [startMs]..[endMs].
 * Adjacent samples further apart than [gapMs] break the line instead of being bridged.
 */
@Composable
fun LineChart(
    series: List<Series>,
    startMs: Long,
    endMs: Long,
    modifier: Modifier = Modifier,
    height: Int = 160,
    yFormat: (Float) -> String = { it.toInt().toString() },
    yMin: Float? = null,
    yMax: Float? = null,
    symmetric: Boolean = false,
    gapMs: Long = 10_000L,
) {
    val measurer = rememberTextMeasurer()
    val labelColor = MaterialTheme.colorScheme.onSurfaceVariant
    val gridColor = MaterialTheme.colorScheme.outlineVariant
    val labelStyle = TextStyle(color = labelColor, fontSize = 10.sp)

    // Null samples are dropped here, so they play no part in the range or in the emptiness check.
    val values = series.flatMap { s -> s.points.mapNotNull { it.second } }
    // Returning before the Canvas means xPos never divides by a zero or negative time span.
    if (values.isEmpty() || endMs <= startMs) {
        Box(modifier.fillMaxWidth().height(height.dp), Alignment.Center) {
            Text("No data", color = labelColor, style = MaterialTheme.typography.bodySmall)
        }
        return
    }

    // An explicit yMin or yMax overrides the data bound on that side only.
    var lo = yMin ?: values.min()
    var hi = yMax ?: values.max()
    if (symmetric) {
        // Centres the range on zero, for example lo -0.3 and hi 1.2 become -1.2 and 1.2; the 0.05
        // floor keeps an all-zero series from collapsing the range.
        val m = (Math.max(kotlin.math.abs(lo), kotlin.math.abs(hi))).coerceAtLeast(0.05f)
        lo = -m; hi = m
    }
    // A flat range is widened so yPos does not divide by zero; all values 5 give 4..6, but a fixed
    // yMin stays where it is and only hi rises.
    if (hi - lo < 0.001f) { hi += 1f; lo -= if (yMin == null) 1f else 0f }
    // Adds 8% headroom on each side that was not fixed by the caller; 4..6 gives a pad of 0.16 and
    // a range of 3.84..6.16.
    val pad = (hi - lo) * 0.08f
    if (yMax == null && !symmetric) hi += pad
    if (yMin == null && !symmetric) lo -= pad
    if (symmetric) { lo -= pad; hi += pad }

    Column(modifier.fillMaxWidth()) {
        // The legend appears only when there is more than one series to tell apart.
        if (series.size > 1) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                series.forEach { LegendDot(it.color, it.label) }
            }
            Spacer(Modifier.height(8.dp))
        }
        Canvas(Modifier.fillMaxWidth().height(height.dp)) {
            // Y axis labels first so we can measure gutter width.
            val steps = 3
            // Four evenly spaced labels from lo to hi. They are measured before anything is drawn
            // because the widest one sets the gutter.
            val yLabels = (0..steps).map { i ->
                val v = lo + i * (hi - lo) / steps
                v to measurer.measure(text = yFormat(v), style = labelStyle)
            }
            val left = yLabels.maxOf { it.second.size.width.toFloat() } + 6.dp.toPx()
            val bottomAxis = size.height - 16.dp.toPx()   // room for x labels
            val topAxis = 6.dp.toPx()
            val w = size.width
            // Maps startMs to the gutter edge and endMs to the right edge of the canvas.
            fun xPos(t: Long) = (left + ((t - startMs).toFloat() / (endMs - startMs)) * (w - left))
            // Inverted because canvas y grows downward, so lo lands on bottomAxis and hi on
            // topAxis.
            fun yPos(v: Float) = bottomAxis - ((v - lo) / (hi - lo)) * (bottomAxis - topAxis)

            // Grid + y labels
            yLabels.forEachIndexed { i, (v, tl) ->
                val y = yPos(v)
                // The lowest grid line is solid as a baseline, and the rest are dashed.
                drawLine(gridColor, Offset(left, y), Offset(w, y), strokeWidth = 1f,
                    pathEffect = if (i == 0) null else PathEffect.dashPathEffect(floatArrayOf(6f, 6f)))
                drawText(tl, topLeft = Offset(0f, y - tl.size.height / 2f))
            }
            // Emphasize zero line for symmetric charts.
            if (symmetric) {
                val zy = yPos(0f)
                drawLine(labelColor.copy(alpha = 0.5f), Offset(left, zy), Offset(w, zy), strokeWidth = 1.5f)
            }

            // X labels: start / middle (if range big enough) / end.
            val sl = measurer.measure(Fmt.time(startMs), labelStyle)
            drawText(sl, topLeft = Offset(left, bottomAxis + 3f))
            // The middle time label is shown only for spans over 20 minutes.
            if (endMs - startMs > 20 * 60_000L) {
                val mid = (startMs + endMs) / 2
                val ml = measurer.measure(Fmt.time(mid), labelStyle)
                drawText(ml, topLeft = Offset(left + ((mid - startMs).toFloat() / (endMs - startMs)) * (w - left) - ml.size.width / 2f, bottomAxis + 3f))
            }
            val el = measurer.measure(Fmt.time(endMs), labelStyle)
            // Right-aligned so the end label stays inside the canvas.
            drawText(el, topLeft = Offset(w - el.size.width, bottomAxis + 3f))

            // Series paths — break into segments at gaps between consecutive sample times.
            series.forEach { s -> drawSeries(s, ::xPos, ::yPos, bottomAxis, gapMs, w) }
        }
    }
}

private fun DrawScope.drawSeries(
    s: Series,
    x: (Long) -> Float,
    y: (Float) -> Float,
    bottom: Float,
    gapMs: Long,
    width: Float,
) {
    // Dense series are reduced to the min and max sample per two-pixel bucket,
    // keeping the path small while preserving peaks and valleys.
    val buckets = (width.toInt() / 2).coerceAtLeast(1)
    var merged: List<Pair<Long, Float?>>? = null
    // Thinning applies only above three points per bucket, for example more than 900 points on a
    // 600 px wide chart.
    if (s.points.size > buckets * 3) {
        val t0 = s.points.first().first
        val t1 = s.points.last().first
        // The span is held at one or more so a series whose samples share a single timestamp does
        // not divide by zero.
        val span = maxOf(1L, t1 - t0)
        var bMin: Pair<Long, Float>? = null
        var bMax: Pair<Long, Float>? = null
        val out = ArrayList<Pair<Long, Float?>>()
        var prevB = -1
        // Flushes the current bucket's extremes in time order and clears them.
        fun emitBucket() {
            val mn = bMin
            val mx = bMax
            if (mn != null && mx != null) {
                // Extremes are written in time order so the line does not run backwards. The
                // identity check avoids adding twice a sample that is both the minimum and the
                // maximum.
                if (mn.first <= mx.first) {
                    out.add(mn); if (mx !== mn) out.add(mx)
                } else {
                    out.add(mx); out.add(mn)
                }
            }
            bMin = null
            bMax = null
        }
        var prevT = Long.MIN_VALUE
        for ((t, v) in s.points) {
            // A null value or a jump larger than gapMs flushes the open bucket and adds a null
            // marker, which later ends the path segment.
            if (v == null || (prevT != Long.MIN_VALUE && (t - prevT) > gapMs)) {
                emitBucket()
                out.add(t to null)
            }
            prevT = t
            if (v == null) continue
            // The bucket index scales the elapsed time to the bucket count; halfway through 300
            // buckets gives 150, and the final sample lands at index buckets itself.
            val b = (((t - t0) * buckets) / span).toInt()
            if (b != prevB) { emitBucket(); prevB = b }
            // Strict comparisons keep the earliest sample when values tie.
            val mn = bMin; if (mn == null || v < mn.second) bMin = t to v
            val mx = bMax; if (mx == null || v > mx.second) bMax = t to v
        }
        emitBucket()
        merged = out
    }
    // Without thinning, a null marker goes before any sample that follows a gap, and null values
    // pass through unchanged.
    val points: List<Pair<Long, Float?>> = merged ?: run {
        // Only break at gaps; do not add extra samples.
        val out = ArrayList<Pair<Long, Float?>>(s.points.size)
        var prev = Long.MIN_VALUE
        for ((t, v) in s.points) {
            if (prev != Long.MIN_VALUE && t - prev > gapMs) out.add(t to null)
            prev = t
            out.add(t to v)
        }
        out
    }
    val line = Path()
    val area = Path()
    var started = false
    var segStartX = 0f
    var lastX = 0f

    // Drops from the segment's last x to the bottom, runs back to its first x, and closes the
    // shape, so each fill area sits only under its own segment.
    fun closeArea() {
        if (started && s.fill) {
            area.lineTo(lastX, bottom)
            area.lineTo(segStartX, bottom)
            area.close()
        }
    }

    for ((t, v) in points) {
        // A null ends the current segment, and the next real point starts a new subpath with
        // moveTo.
        if (v == null) { closeArea(); started = false; continue }
        val px = x(t); val py = y(v)
        if (!started) {
            line.moveTo(px, py)
            if (s.fill) area.moveTo(px, py)
            segStartX = px; started = true
        } else {
            line.lineTo(px, py)
            if (s.fill) area.lineTo(px, py)
        }
        lastX = px
    }
    closeArea()

    if (s.fill) {
        // The fill is drawn before the line so the stroke stays on top, fading from 35% to 2%
        // opacity downward.
        drawPath(
            area,
            Brush.verticalGradient(
                listOf(s.color.copy(alpha = 0.35f), s.color.copy(alpha = 0.02f)),
            ),
        )
    }
    drawPath(line, s.color, style = Stroke(width = 2.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
}

/** Horizontal bars: share of time spent in each speed band. */
@Composable
fun SpeedBandBars(secondsPerBand: List<Long>) {
    // Clamping to one avoids dividing by zero; all-zero input then gives zero shares and empty
    // bars.
    val total = secondsPerBand.sum().coerceAtLeast(1L)
    // An empty list falls back to 1f, and the forEach below then draws nothing.
    val maxShare = secondsPerBand.maxOrNull()?.let { it.toFloat() / total } ?: 1f
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        secondsPerBand.forEachIndexed { i, s ->
            val share = s.toFloat() / total
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(SpeedColors.labels[i], modifier = Modifier.width(56.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
                Box(Modifier.weight(1f).height(14.dp)) {
                    // Bars are sized relative to the largest band, so shares of 0.5 and 0.25 fill
                    // 100% and 50% of the row.
                    Box(
                        Modifier.fillMaxWidth(if (maxShare > 0f) (share / maxShare).coerceAtMost(1f) else 0f)
                            .fillMaxHeight()
                            .clip(RoundedCornerShape(7.dp))
                            .background(SpeedColors.bands[i].second)
                    )
                }
                // The percentage is truncated rather than rounded, and the seconds are converted
                // to milliseconds for Fmt.duration.
                Text("${(share * 100).toInt()}% · ${Fmt.duration(s * 1000)}",
                    modifier = Modifier.width(96.dp).padding(start = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}
