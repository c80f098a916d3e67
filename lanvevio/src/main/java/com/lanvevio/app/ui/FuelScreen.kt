package com.lanvevio.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanvevio.app.DashState
import com.lanvevio.app.R
import com.lanvevio.app.data.TripDb
import java.time.YearMonth
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readVersion(version: MutableIntState): Int = version.intValue
private fun readReload(reload: MutableIntState): Int = reload.intValue
private fun writeReload(reload: MutableIntState, value: Int) { reload.intValue = value }
private fun readStats(stats: MutableState<FuelStats>): FuelStats = stats.value
private fun writeStats(stats: MutableState<FuelStats>, value: FuelStats) { stats.value = value }
private fun readEditing(editing: MutableState<TripDb.Fill?>): TripDb.Fill? = editing.value
private fun writeEditing(editing: MutableState<TripDb.Fill?>, value: TripDb.Fill?) { editing.value = value }

// The work runs in a coroutine; the editor is closed first.
private fun onFillSaved(
    scope: CoroutineScope, context: Context,
    saved: TripDb.Fill, reload: MutableIntState, editing: MutableState<TripDb.Fill?>,
) {
    editing.value = null
    scope.launch { saveFill(context, saved, reload) }
}

/**
 * Same order as onFillSaved: the editor closes before the update finishes.
 */
private fun onFillEdited(
    scope: CoroutineScope, context: Context,
    f: TripDb.Fill, reload: MutableIntState, editing: MutableState<TripDb.Fill?>,
) {
    editing.value = null
    scope.launch { updateFill(context, f, reload) }
}

private fun onCsvPicked(scope: CoroutineScope, context: Context, uri: Uri?) {
    // A null uri returns without launching an import.
    uri ?: return
    scope.launch { importCsv(context, uri) }
}

@Composable
private fun FuelSummary(
    s: FuelStats,
) {
    // Read once per composition so both monthly tiles use the same month.
    val now = YearMonth.now()
    SectionCard("Spending", icon = R.drawable.ic_ui_fuel) {
        // Averages that are null show "—" instead of a number.
        StatGrid(listOf(
            { m -> thisMonthTile(s, now, m) },
            { m -> spendComparisonTile(s, now, m) },
            { m -> StatTile("Avg price", s.avgPricePerL?.let { FuelStats.money(it, 2) } ?: "—", "/L", m) },
            { m -> StatTile("Cost per km", s.costPerKm?.let { FuelStats.money(it, 2) } ?: "—", modifier = m) },
            { m -> StatTile("Economy (30 days)", s.kmPerL30?.let { Fmt.one(it) } ?: "—", "km/L", m) },
            { m -> StatTile("Fill-ups", s.fills.size.toString(), modifier = m) },
        ))
        // Tank size from logged litres: offer a one-tap capacity update when the
        // inferred value differs from the setting by at least 1 L.
        s.gaugeCapacitySuggestion?.let { inferred ->
            var applied by remember { mutableStateOf(false) }
            // The note shows only while the inferred size is at least 1 L from the setting (e.g.
            // 52.4 vs 50 → shown, 50.6 vs 50 → hidden) and hides after a tap, since `applied` is
            // remembered.
            if (!applied && kotlin.math.abs(inferred - DashState.tankLitres) >= 1.0) {
                Spacer(Modifier.height(10.dp))
                Text("Litres you entered suggest the fuel gauge covers ≈" +
                    "${Fmt.one(inferred)} L for 0–100% (setting: ${Fmt.one(DashState.tankLitres)} L). " +
                    "Using it makes every % → litres estimate match your receipts.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                // The stored value is clamped to 10–150 L, so an inferred 160 L saves 150 L even
                // though the button reads "Use 160 L".
                TextButton(onClick = { DashState.tankLitres = inferred.toFloat().coerceIn(10f, 150f); applied = true }) {
                    Text("Use ${Fmt.one(inferred)} L")
                }
            }
        }
    }
}

@Composable
private fun thisMonthTile(s: FuelStats, now: YearMonth, m: Modifier) {
    StatTile("This month", FuelStats.money(s.spend(now)), modifier = m)
}
