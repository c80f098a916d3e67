package com.lanvevio.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvevio.app.DashState
import com.lanvevio.app.data.TripDb
import java.time.YearMonth
import kotlin.math.abs

// Content of the fuel card section: the latest unpriced fill-up, the month's spend
// and the change against the previous month.
@Composable private fun ColumnScope.fuelCardContent(
  unpriced: TripDb.Fill?, s: FuelStats, cs: ColorScheme) {
  // A fill-up still waiting for a price takes the place of the monthly summary until it is priced.
  if (unpriced != null) {
    Text("Refuel on ${Fmt.dayLabel(unpriced.tMs)} · ${Fmt.time(unpriced.tMs)}",
      style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(2.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
      val litres = unpriced.litres
      // Measured litres are preferred; otherwise the gauge estimate from the tank size is shown,
      // and plain text only when no estimate can be made.
      val amount = if (litres != null) "${Fmt.one(litres)} L"
        else unpriced.litresOrEstimate(DashState.tankLitres)
          ?.let { "≈${Fmt.one(it)} L from the gauge" } ?: "Detected from the gauge"
      Text(amount, Modifier.weight(1f), color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
      Pill("Add price", cs.secondary.copy(alpha = 0.15f), cs.secondary)
    }
  } else if (s.fills.isEmpty()) {
    Text("No fill-ups yet · tap to open the fuel log", color = cs.onSurfaceVariant,
      style = MaterialTheme.typography.bodyMedium)
  } else {
    // Read once so this month and the previous one come from the same reference month.
    val now = YearMonth.now()
    val spend = s.spend(now); val lastMonthSpend = s.spend(now.minusMonths(1))
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text(FuelStats.money(spend), Modifier.weight(1f), fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.headlineMedium, softWrap = false, maxLines = 1)
      Column(horizontalAlignment = Alignment.End) {
        // Each rate line appears only when its value is available.
        s.costPerKm?.let { Text("${FuelStats.money(it, 2)}/km", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall) }
        s.avgPricePerL?.let { Text("${FuelStats.money(it, 2)}/L", color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
      }
    }
    // Skips the comparison when last month had no spend, which also keeps the division below from
    // dividing by zero.
    if (lastMonthSpend > 0) {
      Spacer(Modifier.height(4.dp))
      // For example, 90 spent against 100 last month gives -10, shown as "↓ 10%" in green; no
      // change shows "↑ 0%".
      val delta = ((spend - lastMonthSpend) / lastMonthSpend) * 100
      val colour = if (delta < 0) Color(0xFF2E9E5B) else cs.secondary
      Row(verticalAlignment = Alignment.CenterVertically) {
        Text("${if (delta < 0) "↓" else "↑"} ${Fmt.int(abs(delta))}%", color = colour,
          fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
        Text("  vs last month", color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
      }
    }
  }
}
