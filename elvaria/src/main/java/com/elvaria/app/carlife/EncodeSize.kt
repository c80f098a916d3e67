package com.elvaria.app.carlife

import java.util.Locale

/**
 * The single source of truth for the video encode dimensions. Sizes are clamped
 * to a minimum, scaled down so the long edge stays within [MAX_EDGE], and
 * even-aligned.
 */
object EncodeSize {
    const val MAX_EDGE = 4096

    const val MIN_W = 320
    const val MIN_H = 240

    /** Encoded sizes are multiples of this. */
    const val ALIGN = 2

    // ---- Fallback used when the given size is below the minimum.
    const val FALLBACK_W = 1920
    const val FALLBACK_H = 1080

    /** Long edge target for the normal CarLife encode path. */
    const val SCALE_LONG_EDGE = 1920

    const val SIZE_UNSET = -1
    const val SIZE_SCREEN = 0
    const val SIZE_SCALED = 1

    /** Encode size for a [sw]×[sh] screen; the fallback size when it is below the minimum. */
    @JvmStatic fun snap(sw: Int, sh: Int): IntArray =
        if (sw < MIN_W || sh < MIN_H) intArrayOf(FALLBACK_W, FALLBACK_H) else fit(sw, sh)

    @JvmStatic fun fit(w: Int, h: Int): IntArray {
        var ww = maxOf(w, MIN_W)
        var hh = maxOf(h, MIN_H)
        val longEdge = maxOf(ww, hh)
        if (longEdge > MAX_EDGE) {
            // Long math keeps w * MAX_EDGE from overflowing Int. For example, 8000×4500 becomes
            // 4096×2304.
            ww = ((ww.toLong() * MAX_EDGE) / longEdge).toInt()
            hh = ((hh.toLong() * MAX_EDGE) / longEdge).toInt()
        }
        // Rounds down to even, then clamps to the minimum again. Both minimums are even, so the
        // result stays even; 1921×1081 becomes 1920×1080.
        return intArrayOf(maxOf(ww / 2 * 2, MIN_W), maxOf(hh / 2 * 2, MIN_H))
    }

    /**
     * Scales so the LONG edge is at most [cap], keeping the panel's aspect, then
     * even-aligns and clamps through [fit]. [cap] <= 0 = native (plain [fit]).
     * Below the minimum size the fallback size is returned.
     */
    @JvmStatic fun scaleToLongEdge(w: Int, h: Int, cap: Int): IntArray {
        // The fallback is used only when the input is below the minimum, never for oversized
        // input.
        if (w < MIN_W || h < MIN_H) return intArrayOf(FALLBACK_W, FALLBACK_H)
        if (cap <= 0) return fit(w, h)
        val longEdge = maxOf(w, h)
        if (longEdge <= cap) return fit(w, h)
        // For example, 2560×1600 with cap 1920 gives 1920×1200, keeping the 1.6 aspect ratio.
        val nw = ((w.toLong() * cap) / longEdge).toInt()
        val nh = ((h.toLong() * cap) / longEdge).toInt()
        return fit(nw, nh)
    }

    /** "1920×1080（1.78:1）" for the panel-size readout (aspect to 2 decimals). */
    @JvmStatic fun label(w: Int, h: Int): String {
        // A zero height shows "?" instead of dividing by zero.
        val ratioStr = if (h > 0) String.format(Locale.ROOT, "%.2f", w.toDouble() / h) else "?"
        return "$w×$h（$ratioStr:1）"
    }

    /** Returns the size as [longEdge, shortEdge]. */
    @JvmStatic fun longShort(w: Int, h: Int): IntArray = intArrayOf(maxOf(w, h), minOf(w, h))
    @JvmStatic fun isLandscape(w: Int, h: Int): Boolean = w >= h
}
