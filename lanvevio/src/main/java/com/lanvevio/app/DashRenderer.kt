/*
 * Draws a car dashboard onto an Android Canvas, choosing one of three layouts from the target
 * area's position and proportions. render must run first on each frame: it stores the dpi and
 * copies the day or night palette into mutable fields, and every painter after it reads those
 * fields. The painters share one fill, one stroke and one text Paint, so each sets the size,
 * typeface, alignment and colour it needs before drawing. Live values come from DashState,
 * TripRecorder and CarCatalog, with fixed sample values used when demo is set. The car photo is
 * decoded once per resource id and then reused from a cache.
 */
package com.lanvevio.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Draws the dashboard into a rectangle: a car card (photo, name, fuel block),
 * a speed gauge card and the current drive's stats, in a day or night palette.
 */
class DashRenderer(
    private val context: Context,
    private val isDark: () -> Boolean,
) {
    /**
     * When true, the data getters return fixed sample values instead of null.
     */
    private var demo = false
    /**
     * Set by render from isDark; drawCardBg reads it to decide whether cards get a shadow.
     */
    private var isDay = false

    // Night and day colour sets; render() picks one each frame.
    private val night = Palette(0xFF060B11.toInt(), 0xFF0E1822.toInt(), 0xFF1C3036.toInt(), 0xFF1E2A35.toInt(),
        0xFFEAF1F6.toInt(), 0xFF8C9BA8.toInt(), 0xFF22DD7A.toInt(), 0xFFFF7A1A.toInt(), 0xFFFF4D4D.toInt())
    private val day = Palette(0xFFD9E0E6.toInt(), 0xFFFFFFFF.toInt(), 0xFFC9D3DC.toInt(), 0xFFE1E7EC.toInt(),
        0xFF0F1B25.toInt(), 0xFF5D6B77.toInt(), 0xFF0DA65A.toInt(), 0xFFEA6A00.toInt(), 0xFFDC2F2F.toInt())

    /**
     * One complete colour set; usePalette copies it into the fields below.
     */
    private class Palette(val bg: Int, val card: Int, val cardEdge: Int, val track: Int,
                          val fg: Int, val dim: Int, val green: Int, val orange: Int, val red: Int)

    /**
     * Active colours read by every painter; they stay 0 until the first render call.
     */
    private var bg = 0
    private var card = 0
    private var cardEdge = 0
    private var track = 0
    private var fg = 0
    private var dim = 0
    private var green = 0
    private var orange = 0
    private var red = 0

    private fun usePalette(p: Palette) {
        bg = p.bg; card = p.card; cardEdge = p.cardEdge; track = p.track
        fg = p.fg; dim = p.dim; green = p.green; orange = p.orange; red = p.red
    }

    /**
     * Screen density in dots per inch; dp scales by dpi/160, so at 320 dpi dp(8f) is 16 px.
     */
    private var dpi = 160
    private fun dp(v: Float) = v * dpi / 160f

    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    /**
     * Shared outline paint; its stroke join, once set by drawIcon, stays set for later strokes.
     */
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    /**
     * Shared text paint; fitText also writes its size, so callers always assign the returned size
     * before drawing.
     */
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        fontFeatureSettings = "tnum" // tabular nums, like font-variant-numeric
    }
    private val bold = Typeface.create("sans-serif", Typeface.BOLD)
    private val medium = Typeface.create("sans-serif-medium", Typeface.NORMAL)
    private val regular = Typeface.DEFAULT
    private val bmpPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    /**
     * @param underPanel when the area starts far enough right, let the car card
     * fill the area and put the speed and trip cards below the panel line to
     * the left of it.
     */
    fun render(c: Canvas, area: RectF, dpi: Int, underPanel: Boolean = true) {
        // Density and palette are set before any measuring, because dp and every colour depend on
        // them.
        this.dpi = dpi
        this.isDay = !isDark()
        usePalette(if (isDay) day else night)
        c.drawColor(bg)
        val pad = dp(8f)
        val r = RectF(area.left + pad, area.top + pad, area.right - pad, area.bottom - pad)
        // An area under 80 dp in either direction gets only the background colour.
        if (r.width() < dp(80f) || r.height() < dp(80f)) return

        val gap = dp(8f)
        // space left of the area, below the panel line
        val under = RectF(pad, c.height * PANEL_BOTTOM + gap, area.left - gap, area.bottom - pad)
        // This layout needs the area to start past 35% of the canvas width and the free region to
        // be at least 200 × 110 dp; otherwise the area's own shape decides.
        if (underPanel && area.left > c.width * 0.35f && under.width() >= dp(200f) && under.height() >= dp(110f)) {
            drawCarCard(c, r)
            val midB = under.left + under.width() * 0.56f
            drawSpeedCard(c, RectF(under.left, under.top, midB - gap / 2, under.bottom))
            drawTripCard(c, RectF(midB + gap / 2, under.top, under.right, under.bottom))
        } else if (r.width() >= r.height() * 1.4f) {
            // Wide area: car + speed share the top, a slim full-width
            // drive-stats strip below.
            val stripH = min(dp(52f), r.height() * 0.2f)
            // Example: r of 700 × 300 dp gives stripH = min(52, 60) = 52 and a top row 240 dp
            // tall; the car card gets 56% of that row's width.
            val topArea = RectF(r.left, r.top, r.right, r.bottom - stripH - gap)
            val midT = topArea.left + topArea.width() * 0.56f
            drawCarCard(c, RectF(topArea.left, topArea.top, midT - gap / 2, topArea.bottom))
            drawSpeedCard(c, RectF(midT + gap / 2, topArea.top, topArea.right, topArea.bottom))
            drawTripStrip(c, RectF(r.left, r.bottom - stripH, r.right, r.bottom))
        } else {
            // Tall area: car card, speed card below it, full-width
            // drive-stats strip at the bottom.
            val stripH = min(dp(52f), r.height() * 0.15f)
            // Example: r 800 dp tall gives stripH = min(52, 120) = 52, full = 800 − 52 − 16 = 732
            // and topH ≈ 468; the speed card takes what remains after one gap.
            val full = r.height() - stripH - gap * 2f
            val topH = full * 0.64f
            drawCarCard(c, RectF(r.left, r.top, r.right, r.top + topH))
            drawSpeedCard(c, RectF(r.left, r.top + topH + gap, r.right, r.bottom - stripH - gap))
            drawTripStrip(c, RectF(r.left, r.bottom - stripH, r.right, r.bottom))
        }
    }

    /** Card background: rounded fill with a thin edge, tinted by accent when given. */
    private fun drawCardBg(c: Canvas, box: RectF, accent: Int? = null) {
        // Corner radius is fixed in dp, so it does not grow with card size.
        val rad = dp(16f)
        fill.color = card
        fill.alpha = 255
        // subtle soft shadow in light mode
        if (isDay) fill.setShadowLayer(dp(7f), 0f, dp(2f), 0x2A1B2B38)
        c.drawRoundRect(box, rad, rad, fill)
        fill.clearShadowLayer()
        stroke.strokeWidth = dp(1.2f)
        // With an accent, the edge is that colour at alpha 90 of 255; without one, it uses the
        // palette edge colour.
        stroke.color = accent?.let { withAlpha(it, 90) } ?: cardEdge
        c.drawRoundRect(box, rad, rad, stroke)
    }

    // ---- cards ----

    /** Car card: car photo, make + model + year, then a fuel block (ring,
     *  range + "Refuel soon" pill). Tall boxes use drawCarCardTall. */
    private fun drawCarCard(c: Canvas, box: RectF) {
        drawCardBg(c, box)
        val inner = RectF(box.left + dp(12f), box.top + dp(10f), box.right - dp(12f), box.bottom - dp(12f))
        val model = CarCatalog.selected.value
        // A box more than 1.05 times as tall as it is wide switches to the stacked layout.
        val tall = box.height() > box.width() * 1.05f
        if (tall) {
            drawCarCardTall(c, box, inner, model)
            return
        }
        // landscape: photo (top-left) + stacked make/model/year (right)
        val headH = min(inner.height() * 0.40f, dp(76f))
        val photoBox = RectF(inner.left, inner.top, inner.left + inner.width() * 0.52f, inner.top + headH)
        // When no bitmap is available, the photo area is simply left empty.
        carBitmap()?.let { drawFit(c, it, photoBox) }

        val tx = photoBox.right + dp(10f)
        val tw = inner.right - tx
        // Without a selected model, the two lines read "My" and "car" and no year is drawn.
        val make = model?.make?.name ?: "My"
        val name = model?.name ?: "car"
        text.textAlign = Paint.Align.LEFT
        text.typeface = bold

        text.color = fg
        text.textSize = fitText(make, tw, headH * 0.26f)
        val y0 = inner.top + headH * 0.32f
        c.drawText(make, tx, y0, text)

        text.textSize = fitText(name, tw, headH * 0.30f)
        // The model name's baseline sits 1.1 times its own fitted size below the make line.
        c.drawText(name, tx, y0 + text.textSize * 1.1f, text)

        model?.let {
            text.typeface = medium
            text.color = dim
            text.textSize = headH * 0.20f
            c.drawText("${it.year}", tx, y0 + headH * 0.62f, text)
        }

        // thin divider
        stroke.color = cardEdge
        stroke.strokeWidth = dp(1f)
        val divY = inner.top + headH + dp(6f)
        c.drawLine(inner.left, divY, inner.right, divY, stroke)

        // The fuel block fills everything from 8 dp under the divider to the inner bottom.
        drawFuelBlock(c, RectF(inner.left, divY + dp(8f), inner.right, inner.bottom))
    }

    /** Tall card: car photo on top, then make/model/year on one line and the
     *  fuel block underneath. */
    private fun drawCarCardTall(c: Canvas, box: RectF, inner: RectF, model: CarCatalog.Model?) {
        val photoH = inner.height() * 0.40f
        carBitmap()?.let { drawFit(c, it, RectF(inner.left, inner.top, inner.right, inner.top + photoH)) }

        // The title baseline is 28 dp below the photo; the divider follows 14 dp further down.
        val y0 = inner.top + photoH + dp(28f)
        val title = if (model != null) "${model.make.name} ${model.name}" else "My car"
        text.textAlign = Paint.Align.LEFT
        text.typeface = bold
        text.color = fg
        // The year's width is measured first at 16 dp, so the title is shrunk to leave room for it
        // on the same line.
        val yearW = model?.let {
            text.textSize = dp(16f)
            text.measureText("  ${it.year}")
        } ?: 0f
        text.textSize = fitText(title, inner.width() - yearW, dp(22f))
        c.drawText(title, inner.left, y0, text)
        // Measured at the fitted size, so the year starts exactly where the title ends.
        val tw = text.measureText(title)
        model?.let {
            text.typeface = medium
            text.color = dim
            text.textSize = dp(16f)
            c.drawText("  ${it.year}", inner.left + tw, y0, text)
        }

        stroke.color = cardEdge
        stroke.strokeWidth = dp(1f)
        val divY = y0 + dp(14f)
        c.drawLine(inner.left, divY, inner.right, divY, stroke)

        drawFuelBlock(c, RectF(inner.left, divY + dp(10f), inner.right, inner.bottom))
    }

    /** Fuel ring with the fuel % inside + a range/refuel column beside it. */
    private fun drawFuelBlock(c: Canvas, bottom: RectF) {
        val fuel = fuelPct()
        // Fuel counts as low when DashState flags it or when the reading is 15% or less.
        val low = lowFuel() || (fuel != null && fuel <= 15f)
        // Colour order matters: unknown uses the track colour, 8% or less is red, other low
        // readings are orange, and the rest are green; 12% gives orange and 6% gives red.
        val fc = when {
            fuel == null -> track
            fuel <= 8f -> red
            low -> orange
            else -> green
        }
        // ring scales with the block height so it fills the card
        val ringD = min(bottom.height() * 0.95f, bottom.width() * 0.46f)
        val ringBox = RectF(bottom.left, bottom.centerY() - ringD / 2, bottom.left + ringD, bottom.centerY() + ringD / 2)
        // An unknown fuel level draws only the empty track ring.
        drawRing(c, ringBox, (fuel ?: 0f) / 100f, fc)
        text.textAlign = Paint.Align.CENTER
        text.typeface = bold
        text.color = fg
        text.textSize = ringD * 0.23f
        // Moving the baseline down by 0.35 times the text size roughly centres the digits in the
        // ring.
        c.drawText(fuel?.roundToInt()?.let { "$it%" } ?: "—", ringBox.centerX(), ringBox.centerY() + text.textSize * 0.35f, text)

        // range column — sized so refuel-soon stays inside the card bottom
        val tx = ringBox.right + dp(14f)
        val tw = bottom.right - tx
        val km = rangeKm()
        val rangeH = min(dp(30f), bottom.height() * 0.34f)
        val unitH = max(dp(15f), rangeH * 0.5f)
        val subH = min(dp(17f), max(dp(15f), rangeH * 0.55f))
        val pillH = min(dp(28f), bottom.height() * 0.30f)
        val gap = dp(4f)
        // The column's total height, which includes the pill only when fuel is low, is used to
        // centre the column on the ring.
        val blockH = rangeH + gap + subH * 1.2f + if (low) gap * 2f + pillH else 0f
        // This is the baseline of the range number, placed 85% of its height below the column top.
        var y = bottom.centerY() - blockH / 2 + rangeH * 0.85f
        text.textAlign = Paint.Align.LEFT
        text.typeface = bold
        text.color = fg
        val ks = km?.toString() ?: "—"
        text.textSize = rangeH
        c.drawText(ks, tx, y, text)
        val ksw = text.measureText(ks)
        text.typeface = medium
        text.color = dim
        text.textSize = fitText(" km range", tw - ksw, unitH)
        c.drawText(" km range", tx + ksw, y, text)
        y += rangeH * 0.15f + gap + subH

        fuel?.let {
            val litres = DashState.litresInTank(it)
            // Locale.US keeps the decimal separator a dot whatever the device locale.
            val sub = "≈ ${"%.1f".format(Locale.US, litres)} L in tank"
            text.typeface = regular
            text.color = dim
            text.textSize = fitText(sub, tw, subH)
            c.drawText(sub, tx, y, text)
        }
        y += subH * 0.2f + gap * 2f
        // The pill is drawn only if it ends no more than 2 dp below the block, so on short cards
        // it is dropped rather than overflowing.
        if (low && y + pillH <= bottom.bottom + dp(2f)) {
            drawPill(c, "Refuel soon", tx, y + pillH / 2, fc, tw, pillH)
        }
    }

    /**
     * Returns null when no model is selected or the model has no image. It decodes only when the
     * resource id changes; a failed decode stores null under that id and is not retried.
     */
    private fun carBitmap(): Bitmap? {
        val model = CarCatalog.selected.value ?: return null
        val res = model.imageRes ?: return null
        if (res != carRes) {
            carRes = res
            carBmp = runCatching { BitmapFactory.decodeResource(context.resources, res) }.getOrNull()
        }
        return carBmp
    }

    /**
     * Starts at 0, so the first real resource id triggers a decode.
     */
    private var carRes = 0
    private var carBmp: Bitmap? = null

    /** Speed gauge: a 220° speedometer with the big number, km/h label, and
     *  heading in one card. */
    private fun drawSpeedCard(c: Canvas, box: RectF) {
        drawCardBg(c, box)
        val inner = RectF(box.left + dp(16f), box.top + dp(14f), box.right - dp(16f), box.bottom - dp(10f))
        val kmh = speedKmh()

        // The diameter may reach 1.12 times the inner height, because only the open gap of the
        // 220° arc hangs below the centre.
        val d = min(inner.height() * 1.12f, inner.width())
        val cx = inner.centerX()
        val arcTop = inner.top + d * 0.5f
        val sw = max(dp(8f), d * 0.07f)
        // The arc box is inset by the stroke width so the thick stroke stays inside the diameter
        // d.
        val arcBox = RectF(cx - d / 2 + sw, arcTop - d / 2 + sw, cx + d / 2 - sw, arcTop + d / 2 - sw)

        // Example: 80 km/h gives 80/160 = 0.5, so the coloured arc sweeps 110°.
        val frac = ((kmh ?: 0f) / MAX_KMH).coerceIn(0f, 1f)
        // 100 km/h and above is red, 80 to under 100 is orange, and the rest, including unknown,
        // is green.
        val col = when {
            kmh != null && kmh >= 100f -> red
            kmh != null && kmh >= 80f -> orange
            else -> green
        }
        stroke.color = track
        stroke.strokeWidth = sw
        c.drawArc(arcBox, START, SWEEP, false, stroke)
        // A zero fraction skips the second arc, so no coloured cap appears at the start.
        if (frac > 0f) {
            stroke.color = col
            c.drawArc(arcBox, START, SWEEP * frac, false, stroke)
        }

        text.textAlign = Paint.Align.CENTER
        text.typeface = bold
        text.color = fg
        text.textSize = d * 0.30f
        c.drawText(kmh?.roundToInt()?.toString() ?: "—", cx, arcTop + text.textSize * 0.32f, text)
        text.typeface = medium
        text.color = dim
        text.textSize = d * 0.085f
        c.drawText("km/h", cx, arcTop + d * 0.24f, text)

        // heading, tucked at the top of the arc
        heading()?.let {
            text.textSize = d * 0.07f
            c.drawText(it, cx, arcTop - d * 0.20f, text)
        }
    }

    /** Trip stats strip: this drive — distance, time, avg speed, each with an
     *  icon. Landscape/wide layout. */
    private fun drawTripStrip(c: Canvas, box: RectF) {
        drawCardBg(c, box)
        val items = driveStats()
        val inner = RectF(box.left + dp(14f), box.top, box.right - dp(14f), box.bottom)
        // driveStats always returns three entries, so the division never sees zero.
        val colW = inner.width() / items.size
        val h = min(box.height() * 0.38f, dp(20f))
        for ((i, s) in items.withIndex()) {
            val (iconKind, v, u) = s
            val colX = inner.left + i * colW
            val icon = h * 0.95f
            val rx = colX + icon + dp(6f)
            text.textAlign = Paint.Align.LEFT
            text.typeface = bold
            // The whole "value unit" string is fitted at bold size even though the unit is drawn
            // smaller, which leaves some spare width.
            text.textSize = fitText("$v $u", colW - icon - dp(10f), h)
            val ty = inner.centerY() + text.textSize * 0.36f
            drawIcon(c, iconKind, colX + icon / 2, inner.centerY(), icon, dim)
            text.color = fg
            c.drawText(v, rx, ty, text)
            if (u.isNotEmpty()) {
                val vw = text.measureText(v)
                text.typeface = medium
                text.color = dim
                // The unit is 65% of the value's size but never under 13 dp.
                text.textSize = max(dp(13f), text.textSize * 0.65f)
                c.drawText(" $u", rx + vw, ty, text)
            }
        }
    }

    /** This drive: live trip recorder values, with demo fallbacks. */
    private fun thisDrive(): Triple<Double, Long, Int>? {
        // Returns null when there is no current distance outside demo; a missing moving time
        // counts as 0, which makes the average 0.
        val distM = TripRecorder.currentDistanceM ?: if (demo) 23_400.0 else return null
        val movingMs = TripRecorder.currentMovingMs ?: if (demo) 31L * 60_000 else 0L
        // Example: 23,400 m over 1,860,000 ms is 1,860 s, or 12.58 m/s, times 3.6 = 45.29, which
        // rounds to 45 km/h.
        val avg = if (movingMs > 0) ((distM / (movingMs / 1000.0)) * 3.6).roundToInt() else 0
        return Triple(distM, movingMs, avg)
    }

    /** Trip stats as generic Triples so the strip and the card share them. */
    private fun driveStats(): List<Triple<Icon, String, String>> {
        val d = thisDrive()
        // With no drive, time shows "—" with an empty unit.
        val (tv, tu) = d?.let { timeParts(it.second) } ?: ("—" to "")
        return listOf(
            Triple(Icon.DISTANCE, d?.let { "%.1f".format(Locale.US, it.first / 1000.0) } ?: "—", "km"),
            Triple(Icon.TIME, tv, tu),
            Triple(Icon.SPEED, d?.third?.toString() ?: "—", "km/h"),
        )
    }

    private fun timeParts(ms: Long): Pair<String, String> {
        val total = ms / 60_000
        // Example: 31 minutes gives ("31", "min"); 95 minutes gives ("1h 35m", "") because the
        // text already holds its units.
        return if (total < 60) "$total" to "min"
        else "%dh %02dm".format(Locale.US, total / 60, total % 60) to ""
    }

    /** Trip card: "This drive" with big stats + icons (distance, time, speed). */
    private fun drawTripCard(c: Canvas, box: RectF) {
        drawCardBg(c, box)
        val inner = RectF(box.left + dp(16f), box.top + dp(14f), box.right - dp(16f), box.bottom - dp(14f))
        val rows = driveStats()

        text.textAlign = Paint.Align.LEFT
        text.typeface = medium
        text.color = dim
        // The label height is 12% of the inner height, capped at 15 dp; the rows start 1.6 label
        // heights below the top.
        val labelH = min(dp(15f), inner.height() * 0.12f)
        text.textSize = labelH
        c.drawText("THIS DRIVE", inner.left, inner.top + labelH, text)

        val top = inner.top + labelH * 1.6f
        // The remaining height is split evenly among the three rows.
        val rowH = (inner.bottom - top) / rows.size
        val h = min(rowH * 0.62f, dp(26f))
        val size = h * 0.95f
        val rx = inner.left + size + dp(10f)
        for ((i, row) in rows.withIndex()) {
            // Each row's baseline sits at 74% of its height.
            val base = top + i * rowH + rowH * 0.74f
            val (iconKind, v, u) = row
            text.typeface = bold
            text.textSize = fitText("$v $u", inner.right - rx, h)
            // The icon is centred 0.36 times the text size above the baseline, level with the
            // digits.
            drawIcon(c, iconKind, inner.left + size / 2, base - text.textSize * 0.36f, size, dim)
            text.color = fg
            c.drawText(v, rx, base, text)
            if (u.isNotEmpty()) {
                val vw = text.measureText(v)
                text.typeface = medium
                text.color = dim
                text.textSize = max(dp(15f), text.textSize * 0.62f)
                c.drawText(" $u", rx + vw, base, text)
            }
        }
    }

    private enum class Icon { DISTANCE, TIME, SPEED }

    /** Tiny vector icons for the trip card (no font dependency). */
    private fun drawIcon(c: Canvas, kind: Icon, cx: Float, cy: Float, size: Float, color: Int) {
        // Line width is 10% of the icon size, but never under 1.6 dp.
        val s = max(dp(1.6f), size * 0.1f)
        stroke.color = color
        stroke.strokeWidth = s
        stroke.strokeJoin = Paint.Join.ROUND
        val r = size * 0.42f
        when (kind) {
            Icon.DISTANCE -> { // map pin
                val Rp = size * 0.27f
                val pcy = cy - size * 0.12f
                val pin = Path().apply {
                    moveTo(cx, cy + size * 0.46f)
                    lineTo(cx - Rp * 0.92f, pcy + Rp * 0.42f)
                    // The arc runs 230° clockwise from 155°, forming the pin's round head; close
                    // draws the right side back to the tip.
                    arcTo(RectF(cx - Rp, pcy - Rp, cx + Rp, pcy + Rp), 155f, 230f, false)
                    close()
                }
                c.drawPath(pin, stroke)
                fill.color = color
                c.drawCircle(cx, pcy, Rp * 0.33f, fill)
            }
            Icon.TIME -> {
                c.drawCircle(cx, cy, r, stroke)
                c.drawLine(cx, cy, cx, cy - r * 0.6f, stroke)
                c.drawLine(cx, cy, cx + r * 0.45f, cy + r * 0.2f, stroke)
            }
            Icon.SPEED -> { // gauge
                val box = RectF(cx - r, cy - r, cx + r, cy + r)
                // Starting at 150° and sweeping 240° leaves the gauge open at the bottom; the
                // needle points up and to the right.
                c.drawArc(box, 150f, 240f, false, stroke)
                c.drawLine(cx, cy + r * 0.05f, cx + r * 0.5f, cy - r * 0.5f, stroke)
                fill.color = color
                c.drawCircle(cx, cy + r * 0.05f, s * 0.9f, fill)
            }
        }
    }

    // ---- primitives ----

    private fun drawRing(c: Canvas, box: RectF, frac: Float, color: Int) {
        // Ring thickness is 6.5% of the ring's width, but never under 5 dp.
        val sw = max(dp(5f), box.width() * 0.065f)
        val arc = RectF(box.left + sw, box.top + sw, box.right - sw, box.bottom - sw)
        stroke.color = track
        stroke.strokeWidth = sw
        // Starting at 135° and sweeping 270° leaves a 90° opening at the bottom.
        c.drawArc(arc, 135f, 270f, false, stroke)
        val f = frac.coerceIn(0f, 1f)
        if (f > 0f) {
            stroke.color = color
            // The sweep is at least 2°, so a very small nonzero fraction still shows a dot.
            c.drawArc(arc, 135f, max(270f * f, 2f), false, stroke)
        }
    }

    private fun drawPill(c: Canvas, label: String, x: Float, cy: Float, color: Int, maxW: Float, h: Float) {
        text.typeface = bold
        text.textAlign = Paint.Align.LEFT
        // 12 dp of padding on each side are reserved before the label is fitted.
        text.textSize = fitText(label, maxW - dp(24f), h * 0.5f)
        val w = text.measureText(label) + dp(24f)
        val pill = RectF(x, cy - h / 2, x + w, cy + h / 2)
        fill.color = withAlpha(color, 46)
        c.drawRoundRect(pill, h / 2, h / 2, fill)
        text.color = color
        c.drawText(label, x + dp(12f), cy + text.textSize * 0.35f, text)
    }

    /** Scale the image to fit inside box, centred, preserving aspect. */
    private fun drawFit(c: Canvas, bmp: android.graphics.Bitmap, box: RectF) {
        // Example: a 400 × 200 bitmap in a 200 × 200 box gives s = 0.5, drawn as 200 × 100 and
        // centred vertically.
        val s = minOf(box.width() / bmp.width, box.height() / bmp.height)
        val w = bmp.width * s
        val h = bmp.height * s
        val dst = RectF(box.centerX() - w / 2, box.centerY() - h / 2, box.centerX() + w / 2, box.centerY() + h / 2)
        c.drawBitmap(bmp, null, dst, bmpPaint)
    }

    /** Largest text size <= maxSize that fits maxWidth. */
    private fun fitText(s: String, maxWidth: Float, maxSize: Float): Float {
        text.textSize = maxSize
        val w = text.measureText(s)
        // Scales linearly with width: 300 px measured at size 20 against a 200 px limit gives
        // 13.33. An empty width returns maxSize to avoid dividing by zero.
        return if (w <= maxWidth || w == 0f) maxSize else maxSize * maxWidth / w
    }

    /**
     * Replaces the top byte with a; for example, alpha 46 is about 18% opacity.
     */
    private fun withAlpha(color: Int, a: Int) = (color and 0x00FFFFFF) or (a shl 24)

    private fun hm(ms: Long): String {
        // Formats 95 minutes as "1h 35m" and 42 minutes as "42m".
        val totalMin = ms / 60_000
        return if (totalMin >= 60) "${totalMin / 60}h ${totalMin % 60}m" else "${totalMin}m"
    }

    // ---- live data with demo fallback ----

    private fun speedKmh(): Float? =
        DashState.speed().first?.let { it * 3.6f }?.takeIf { it > 0f || !demo } ?: if (demo) 72f else null

    private fun fuelPct(): Float? = DashState.fuelPct ?: if (demo) 12f else null
    /**
     * Metres are rounded to whole kilometres, so 53,600 m becomes 54.
     */
    private fun rangeKm(): Int? =
        DashState.rangeMeters?.let { (it / 1000f).roundToInt() } ?: if (demo) 54 else null

    /**
     * DashState's flag wins whenever it is non-null; without it, fuel counts as low only in demo
     * mode with no fuel reading.
     */
    private fun lowFuel(): Boolean =
        DashState.lowFuel ?: (demo && DashState.fuelPct == null)
    private fun heading(): String? = DashState.headingText() ?: if (demo) "NE" else null

    companion object {
        /**
         * MAX_KMH is the speed that fills the gauge. START and SWEEP are degrees measured
         * clockwise from three o'clock. PANEL_BOTTOM is the panel line as a fraction of canvas
         * height.
         */
        private const val MAX_KMH = 160f
        private const val START = 160f
        private const val SWEEP = 220f
        private const val PANEL_BOTTOM = 0.51f
    }
}
