package com.lanvevio.app.ui

import com.lanvevio.app.CarCatalog
import com.lanvevio.app.data.TripDb
import java.text.NumberFormat
import java.time.YearMonth
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong

/** Derived fuel analytics computed from the recorded fills and trips. */
internal class FuelStats(
    val fills: List<TripDb.Fill>,
    private val trips: List<TripDb.Trip>,
    private val capacityL: Float,
) {
    /** Litre-weighted average price: total cost over total litres of the fills
     *  that report both. Falls back to the first reported per-litre price when
     *  no fill has both a cost and litres. */
    val avgPricePerL: Double? = run {
        // Fills with zero or missing litres are dropped, so the divisor below is never zero.
        val costed = fills.filter { it.cost != null && it.litres != null && it.litres!! > 0 }
        if (costed.isEmpty()) fills.firstNotNullOfOrNull { it.pricePerL }
        else costed.sumOf { it.cost!! } / costed.sumOf { it.litres!! }
    }

    // ── Fuel economy: measured consumption across trips of the most recent
    //    30 days. Consumption = Σdistance / (Σused% × tank capacity). ──
    val kmPerL30: Double? = run {
        // 30 days is 2,592,000,000 ms, which exceeds Int range, so the Long literal keeps the
        // product from overflowing.
        val cutoff = System.currentTimeMillis() - 30 * 24 * 3600_000L
        val t = trips.filter { it.startMs >= cutoff && it.fuelUsedPct != null }
        val km = t.sumOf { it.distanceM } / 1000.0
        val pct = t.sumOf { it.fuelUsedPct!!.toDouble() }
        // Null under 3% of tank or 15 km. For example, 450 km over 60% of a 50 L tank gives 450 /
        // 30 = 15 km/L.
        if (pct < 3 || km < 15) null else km / (pct / 100.0 * capacityL)
    }

    /** True cost of driving per kilometre (money, not energy). */
    val costPerKm: Double? = avgPricePerL?.let { p -> kmPerL30?.let { p / it } }

    fun spend(month: YearMonth): Double = fills
        .filter { YearMonth.from(Days.dateOf(it.tMs)) == month }
        .sumOf { it.cost ?: 0.0 }

    /** Real economy for this fill: only fills-to-full, using the distance
     *  actually driven since the previous full-tank fill. Returns the km and,
     *  when litres were reported, the km per litre. */
    fun fullToFull(f: TripDb.Fill): Pair<Double, Double?>? {
        if (!f.fullTank) return null
        // This is the latest earlier full fill, or null when this is the first full fill.
        val prev = fills.filter { it.fullTank && it.tMs < f.tMs }
            .maxByOrNull { it.tMs } ?: return null
        // Trips starting from the previous fill up to, but not including, this one.
        val km = trips.filter { it.startMs >= prev.tMs && it.startMs < f.tMs }
            .sumOf { it.distanceM } / 1000.0
        if (km < 20) return null              // too short to be a real full-to-full
        val l = f.litres?.takeIf { it > 0 }   // no usable litres: km shown, no km/L
        return km to l?.let { km / it }
    }

    /** Fill gauge capacity from the data we HAVE: litres actually reported
     *  over the gauge% actually climbed. Only use fills that climbed enough
     *  for the estimate to be trustworthy (≥ 10% of the tank). */
    val gaugeCapacitySuggestion: Double? = run {
        // A missing pctAdded counts as 0 and is excluded, so the !! below cannot fail. For
        // example, 30 L over 60% gives 50 L.
        val good = fills.filter { it.litres != null && (it.pctAdded ?: 0f) >= 10f }
        if (good.isEmpty()) null
        else good.sumOf { it.litres!! } / good.sumOf { it.pctAdded!!.toDouble() } * 100.0
    }

    companion object {
        // App currency: the catalog's currency, or rupee (₹) when none is set.
        const val DEFAULT_CURRENCY = "₹"
        fun getCurrency() = CarCatalog.currency ?: DEFAULT_CURRENCY
        val CHOICES = listOf(
            "₹" to "Indian rupee", "$" to "US / other dollar", "€" to "Euro",
            "£" to "British pound", "AED " to "UAE dirham", "SAR " to "Saudi riyal",
            "QAR " to "Qatari riyal", "KWD " to "Kuwaiti dinar", "OMR " to "Omani rial",
            "BHD " to "Bahraini dinar", "S$" to "Singapore dollar", "RM " to "Malaysian ringgit",
            "Rs " to "Rupee (Rs)", "¥" to "Yen / yuan",
        )
        private val nf = NumberFormat.getNumberInstance(Locale.getDefault())

        // Single money formatter, LOCALE-grouped (en → 1,234.56) using the
        // app currency. decimals = -1 → smart (2 dp unless whole).
        fun money(v: Double, decimals: Int = -1): String {
            // For example, 12.004 prints with 0 decimals and 12.5 with 2.
            val d = if (decimals >= 0) decimals else if (abs(v - v.roundToLong()) < 0.005) 0 else 2
            // Both are set on every call because the formatter is shared between calls.
            nf.minimumFractionDigits = d; nf.maximumFractionDigits = d
            return getCurrency() + nf.format(v)
        }
    }
}
