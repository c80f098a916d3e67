package com.lanvevio.app.ui

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.max

/**
 * Draws the route shape on the canvas: one polyline per section, all sections fitted together into
 * the canvas (with padding and a cos(meanLat) longitude correction), plus a dot at the start.
 * A `null` shape draws nothing.
 */
private fun routeShapeDraw(
    color: Color,
    shapeDelegate: State<List<List<Pair<Double, Double>>>?>,
    canvas: DrawScope
) {
    // One polyline per section; skip empty sections. Fit the bounds to ALL of them so a
    // multi-section shape is framed as a whole subject.
    val routes = shapeDelegate.value?.filter { it.isNotEmpty() } ?: return
    val all = routes.flatten()
    // This also guards routes.first() below: it returns when every section was empty, so the start
    // dot always has a point.
    if (all.isEmpty()) return
    val minLat = all.minOf { it.first }; val maxLat = all.maxOf { it.first }
    val minLon = all.minOf { it.second }; val maxLon = all.maxOf { it.second }
    val midLat = (minLat + maxLat) / 2
    val kLon = cos(Math.toRadians(midLat)) // equirectangular x-correction: 1° lon ≈ kLon·1° lat wide
    // The 1e-5 floor keeps the scale finite for a single point or a purely north–south or
    // east–west shape.
    val lonSpanForAspect = max((maxLon - minLon) * kLon, 1e-5)
    val latSpanForAspect = max(maxLat - minLat, 1e-5)
    val pad = with(canvas) { 8.dp.toPx() }
    val areaW = canvas.size.width; val areaH = canvas.size.height
    // The smaller ratio preserves aspect. For example, 200×100 px with pad 8 and spans 0.02 and
    // 0.01 gives min(9200, 8400) = 8400, so height binds.
    val scale = minOf((areaW - 2 * pad) / lonSpanForAspect, (areaH - 2 * pad) / latSpanForAspect)
    // This centres the leftover space; in that example offX = (200 − 168)/2 = 16 and offY = (100 −
    // 84)/2 = 8.
    val offX = (areaW - lonSpanForAspect * scale) / 2
    val offY = (areaH - latSpanForAspect * scale) / 2
    // Map a point onto the canvas, centred, with north up.
    fun pt(p: Pair<Double,Double>): Offset = Offset(
        (offX + (p.second - minLon) * kLon * scale).toFloat(),
        (offY + (maxLat - p.first) * scale).toFloat()
    )
    // Stroke each section independently (never bridge between sections).
    val shapeStroke = Stroke(width = with(canvas) { 2.2.dp.toPx() }, cap = StrokeCap.Round, join = StrokeJoin.Round)
    for (route in routes) {
        val path = Path()
        route.forEachIndexed { i, p -> val o = pt(p); if (i == 0) path.moveTo(o.x, o.y) else path.lineTo(o.x, o.y) }
        canvas.drawPath(path, color, style = shapeStroke)
    }
    // Start dot at the first point of the first section.
    canvas.drawCircle(color, with(canvas) { 3.dp.toPx() }, pt(routes.first().first()))
}
