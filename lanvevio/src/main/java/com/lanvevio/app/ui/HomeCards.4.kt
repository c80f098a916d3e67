package com.lanvevio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.lanvevio.app.DashState
import com.lanvevio.app.R
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import kotlin.text.removeSuffix

// --- 7-day distance chart ------------------------------------------------------

/** Last 7 days (today right) as a bar chart with totals. Days over 0 are tappable. */
@Composable
fun WeekCard(days: List<DaySummary>, onOpenDay: (LocalDate) -> Unit) {
    val cs = MaterialTheme.colorScheme
    val today = LocalDate.now()
    // Oldest day first and today at index 6, so today is drawn at the right.
    val last7 = (6 downTo 0).map { today.minusDays(it.toLong()) }
    val byDate = days.associateBy { it.date }
    val series = last7.map { byDate[it] }

    val totalKm = series.filterNotNull().sumOf { it.distanceM } / 1000.0
    val totalTrips = series.filterNotNull().sumOf { it.trips.size }
    val totalMoving = series.filterNotNull().sumOf { it.movingMs }
    val tank = DashState.tankLitres
    val totalLiters = series.filterNotNull().mapNotNull { it.fuelUsedL(tank) }.sum()
    val measured = series.filterNotNull().filter { it.kmPerL(tank) != null }
    val econ = if (measured.isNotEmpty()) {
        // Economy counts only the distance of trips that have fuelUsedPct, divided by litres from
        // each day's recordedFuelPct. With a 50 L tank, 20% recorded and 120 km measured, that is
        // 10 L and 12 km/L.
        val km = measured.sumOf { s -> s.trips.filter { it.fuelUsedPct != null }.sumOf { it.distanceM } } / 1000.0
        // A missing recordedFuelPct adds no litres. If the total stays at 0, economy is null
        // rather than a division by zero.
        val liters = measured.sumOf { s -> tank * ((s.recordedFuelPct ?: 0f) / 100.0) }
        if (liters > 0) km / liters else null
    } else null
    val bars = last7.map { (byDate[it]?.distanceM ?: 0.0) / 1000.0 }
    // When every bar is 0, this falls back to 1.0 so the height ratio never divides by zero.
    val maxKm = bars.maxOrNull()?.takeIf { it > 0 } ?: 1.0

    SectionCard(title = "Last 7 days", icon = R.drawable.ic_ui_bars) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(Fmt.one(totalKm), style = MaterialTheme.typography.displaySmall, fontWeight = FontWeight.Bold)
            Text(" km", style = MaterialTheme.typography.titleLarge, color = cs.onSurfaceVariant,
                modifier = Modifier.padding(bottom = 6.dp))
            Spacer(Modifier.weight(1f))
            Column(horizontalAlignment = Alignment.End, modifier = Modifier.padding(bottom = 4.dp)) {
                Text(
                    "$totalTrips trip${if (totalTrips == 1) "" else "s"} · ${Fmt.duration(totalMoving)}",
                    style = MaterialTheme.typography.bodyMedium
                )
                val fuelParts = listOfNotNull(
                    if (totalLiters > 0) "${Fmt.one(totalLiters)} L" else null,
                    econ?.let { "${Fmt.one(it)} km/L" }
                )
                // The fuel line is hidden when there are neither litres nor economy.
                if (fuelParts.isNotEmpty()) {
                    IconLeadText(
                        fuelParts.joinToString(" · "),
                        R.drawable.ic_ui_fuel_outline,
                        MaterialTheme.typography.bodyMedium, cs.onSurfaceVariant
                    )
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        Row(
            Modifier.fillMaxWidth().height(120.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            last7.forEachIndexed { i, date ->
                val km = bars[i]
                val isToday = date == today
                Column(
                    Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(8.dp))
                        .then(if (km > 0) Modifier.clickable { onOpenDay(date) } else Modifier),
                    verticalArrangement = Arrangement.Bottom,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    if (km > 0) {
                        Text(
                            if (km >= 100) Fmt.int(km) else Fmt.one(km).removeSuffix(".0"),
                            style = MaterialTheme.typography.labelSmall,
                            color = cs.onSurfaceVariant,
                            maxLines = 1
                        )
                    }
                    Spacer(Modifier.height(3.dp))
                    // Bar height runs from 6 dp up to 76 dp for the longest day, so a day with
                    // distance never looks empty; for example, 30 km against a 60 km maximum gives
                    // 6 + 35 = 41 dp. Zero days get a fixed 3 dp stub.
                    val frac = if (km > 0) (6 + 70 * (km / maxKm).toFloat()).dp else 3.dp
                    val color = when {
                        km <= 0 -> cs.surfaceVariant
                        isToday -> cs.primary
                        else -> cs.primary.copy(alpha = 0.55f)
                    }
                    Box(
                        Modifier.fillMaxWidth(0.7f).height(frac)
                            .clip(RoundedCornerShape(topStart = 6.dp, topEnd = 6.dp,
                                bottomStart = 2.dp, bottomEnd = 2.dp))
                            .background(color)
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        date.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.getDefault()).take(2),
                        style = MaterialTheme.typography.labelSmall,
                        color = if (isToday) cs.primary else cs.onSurfaceVariant,
                        fontWeight = if (isToday) FontWeight.Bold else FontWeight.Normal,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}
