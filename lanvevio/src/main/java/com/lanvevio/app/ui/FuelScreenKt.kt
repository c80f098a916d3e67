package com.lanvevio.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanvevio.app.DashState
import com.lanvevio.app.data.TripDb
import java.time.YearMonth

/**
 * Fuel summary tile showing the spend of the month before [now].
 */
@Composable
private fun FuelSummaryLastMonth(stats: FuelStats, now: YearMonth, modifier: Modifier) {
    // minusMonths rolls over the year, so January gives December of the previous year.
    val lastMonth = now.minusMonths(1)
    StatTile("Last month", FuelStats.money(stats.spend(lastMonth)), modifier = modifier)
}

/**
 * One detected (or manually-added) fill-up. The litres figure prefers the logged value;
 * otherwise it shows an estimate from the gauge, marked as such, with an "Add price" pill
 * while the fill is unpriced.
 */
@Composable
fun FillRow(fill: TripDb.Fill, stats: FuelStats, onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    val cap = DashState.tankLitres
    Surface(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = cs.surfaceContainer,
    ) {
        Column(Modifier.padding(14.dp)) {
            // Date line + price-status pill.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${Fmt.dayLabel(fill.tMs)} · ${Fmt.time(fill.tMs)}",
                    style = MaterialTheme.typography.labelLarge, color = cs.onSurfaceVariant,
                    modifier = Modifier.weight(1f),
                )
                // The unpriced pill takes precedence, so an unpriced full-tank fill shows only
                // "Add price".
                if (!fill.priced) {
                    Pill("Add price", bg = cs.secondary.copy(alpha = 0.15f), fg = cs.secondary)
                } else if (fill.fullTank) Pill("Full tank")
            }
            Spacer(Modifier.height(4.dp))
            // Headline figure: litres · spend, or the %-span estimate when litres unknown.
            val litres = fill.litres
            val cost = fill.cost
            // Checks run in order. Cost appears only alongside logged litres, so a priced fill
            // with no litres falls through to the gauge estimate and its cost is not shown.
            // "Fill-up" appears only when no estimate can be made either.
            val headline = when {
                litres != null && cost != null -> "${Fmt.one(litres)} L · ${FuelStats.money(cost)}"
                litres != null -> "${Fmt.one(litres)} L"
                else -> fill.litresOrEstimate(cap)
                    ?.let { "≈${Fmt.one(it)} L (from gauge)" } ?: "Fill-up"
            }
            Text(headline, style = MaterialTheme.typography.titleMedium)
            // Sub-line: gauge span · price per litre · efficiency · source marker.
            val sub = listOfNotNull(
                fill.pctAdded?.let {
                    "${Fmt.int(fill.pctBefore!!)}% → ${Fmt.int(fill.pctAfter!!)}%"
                },
                fill.pricePerL?.let { "${FuelStats.money(it, 2)}/L" },
                stats.fullToFull(fill)?.let { (km, rate) ->
                    "${Fmt.int(km)} km since last full" +
                        (rate?.let { " · ${Fmt.one(it)} km/L" } ?: "")
                },
                if (fill.auto) null else "added manually",
            ).joinToString(" · ")
            // The sub-line is empty for an auto fill with no gauge span, no price and no
            // full-to-full figure, and is then skipped rather than drawn blank.
            if (sub.isNotEmpty()) {
                Text(sub, style = MaterialTheme.typography.bodySmall, color = cs.onSurfaceVariant)
            }
        }
    }
}
