package com.lanvevio.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanvevio.app.DashState
import com.lanvevio.app.R
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Summary card for one day. */
@Composable
fun DayCard(s: DaySummary, onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // One capacity read feeds both fuel and efficiency, so the two figures agree.
    val cap = DashState.tankLitres
    SectionCard(onClick = onClick) {
        // Distance + efficiency numbers on the left, the day's route shape on the right.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The weight lets this column take whatever width remains after the 12dp spacer and
            // the fixed 92dp route shape.
            Column(Modifier.weight(1f)) {
                val label = dayLabel(s.date)
                val dateString = s.date.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.getDefault()))
                // Only the relative labels "Today" and "Yesterday" get the formatted date
                // appended; any other label is shown on its own.
                Text(if (label == "Today" || label == "Yesterday") "$label · $dateString" else label,
                    style = MaterialTheme.typography.labelLarge, color = cs.onSurfaceVariant)
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(Fmt.km(s.distanceM), style = MaterialTheme.typography.headlineMedium)
                    Text(" km", style = MaterialTheme.typography.titleMedium, color = cs.onSurfaceVariant,
                        modifier = Modifier.padding(bottom = 4.dp))
                }
                // Zero trips reads "0 trips"; only a count of exactly 1 drops the "s".
                Text("${s.trips.size} trip${if (s.trips.size == 1) "" else "s"} · ${Fmt.duration(s.movingMs)} driving",
                    style = MaterialTheme.typography.bodyMedium)
                // A null figure is left out of the row rather than shown as zero.
                val fuel = s.fuelUsedL(cap)?.let { "${Fmt.one(it)} L" }
                val eff = s.kmPerL(cap)?.let { "${Fmt.one(it)} km/L" }
                // The refuel chip appears only for at least one refuel, and is singular only at
                // exactly 1.
                val refuels = if (s.refuels > 0) "${s.refuels} refuel${if (s.refuels != 1) "s" else ""}" else null
                // Non-breaking spaces keep each figure together with its unit when the row wraps.
                val chips = listOfNotNull(fuel, eff, refuels).joinToString(" · ") { it.replace(' ', '\u00a0') }
                // The fuel icon only leads the row when a fuel-used figure exists.
                if (chips.isNotEmpty()) {
                    IconLeadText(
                        chips,
                        if (fuel != null) R.drawable.ic_ui_fuel_outline else null,
                        MaterialTheme.typography.bodyMedium,
                        cs.onSurfaceVariant,
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            RouteShape(s.trips, Modifier.size(92.dp))
        }
    }
}
