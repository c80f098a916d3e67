/*
 * Turns epoch milliseconds, metres and plain doubles into display strings. The date patterns take
 * the device locale once, when the object loads, while the number helpers use Locale.US so the
 * decimal separator is always a dot.
 */
package com.lanvevio.app.ui

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/** Formatting helpers. */
object Fmt {
    private val time = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val day = SimpleDateFormat("EEE d MMM", Locale.getDefault())
    private val dayYear = SimpleDateFormat("EEE d MMM yyyy", Locale.getDefault())

    fun time(ms: Long): String = time.format(Date(ms))
    fun km(m: Double): String = String.format(Locale.US, "%.1f", m / 1000)
    fun duration(ms: Long): String {
        val m = ms / 60_000
        // Whole minutes pick the form: 7,500,000 ms is 125 minutes, giving "2h 5m", while 45,000
        // ms is 0 minutes, giving "45s".
        return if (m >= 60) "${m / 60}h ${m % 60}m" else if (m >= 1) "${m}m" else "${ms / 1000}s"
    }
    fun dayLabel(ms: Long): String {
        val d = Calendar.getInstance().apply { timeInMillis = ms }
        val today = Calendar.getInstance()
        val yest = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
        return when {
            d.sameDay(today) -> "Today"
            d.sameDay(yest) -> "Yesterday"
            // Older days show a year only when it differs from the current year.
            d.get(Calendar.YEAR) == today.get(Calendar.YEAR) -> day.format(Date(ms))
            else -> dayYear.format(Date(ms))
        }
    }
    /**
     * Day of year repeats every year, so the year must match too.
     */
    private fun Calendar.sameDay(o: Calendar) =
        get(Calendar.YEAR) == o.get(Calendar.YEAR) && get(Calendar.DAY_OF_YEAR) == o.get(Calendar.DAY_OF_YEAR)

    fun g(v: Double) = String.format(Locale.US, "%.2f", v)
    fun one(v: Double) = String.format(Locale.US, "%.1f", v)
    fun int(v: Double) = String.format(Locale.US, "%.0f", v)
}
