package com.lanvevio.app.ui

import android.app.DatePickerDialog
import android.content.Context
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.lanvevio.app.DashState
import com.lanvevio.app.R
import com.lanvevio.app.data.TripDb
import java.util.Calendar
import kotlinx.coroutines.launch

// Fills in whichever of litres, price and total is missing from the other two; when all
// three disagree by more than 0.5, the price is recomputed from total and litres.
private fun saveFill(
    onSave: (TripDb.Fill) -> Unit,
    fill: TripDb.Fill,
    litres: MutableState<String>,
    price: MutableState<String>,
    total: MutableState<String>,
    whenMs: MutableLongState,
    full: MutableState<Boolean>
) {
        // Blank, unparsable, zero or negative input counts as missing. This means the divisions
        // below never divide by zero.
        val l = litres.value.toDoubleOrNull()?.takeIf { it > 0 }
        val p = price.value.toDoubleOrNull()?.takeIf { it > 0 }
        val t = total.value.toDoubleOrNull()?.takeIf { it > 0 }
        val (vL, vP, vT) = when {
            // All three were entered and disagree by more than 0.5, so the total and litres are
            // kept. For example, 40 L at 1.50 with a total of 65 gives a price of 65 / 40 = 1.625.
            l != null && p != null && t != null && kotlin.math.abs(l * p - t) > 0.5 -> Triple(l, t / l, t)
            l != null && p != null && t == null -> Triple(l, p, l * p)
            l != null && t != null && p == null -> Triple(l, t / l, t)
            // For example, a total of 60 at 1.50 per litre gives 40 L.
            p != null && t != null && l == null -> Triple(t / p, p, t)
            else -> Triple(l, p, t)
        }
        // With fewer than two values, or three that agree within 0.5, the fields are saved as
        // entered, nulls included.
        onSave(fill.copy(tMs = whenMs.longValue, litres = vL, pricePerL = vP, cost = vT, full = full.value))
    }

private fun pickFillDate(context: Context, whenMs: MutableLongState) {
    pickDate(context, whenMs.longValue) { whenMs.longValue = it }
}

private fun pickDate(context: Context, ms: Long, onPicked: (Long) -> Unit) {
    // The calendar keeps the time of day from ms. set(y, m, d) changes only the date, and the
    // month is zero-based on both sides.
    val c = Calendar.getInstance().apply { timeInMillis = ms }
    DatePickerDialog(context, { _, y, m, d ->
        c.set(y, m, d)
        onPicked(c.timeInMillis)
    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).apply {
        // Dates after today cannot be picked.
        datePicker.maxDate = System.currentTimeMillis()
        show()
    }
}

/** The stored fill on the event's trip closest in time to it (within five minutes), else an
 *  unpriced fill built from the event's "Refuel A% → B%" text. */
fun fillForEvent(e: TripDb.Event, fills: List<TripDb.Fill>): TripDb.Fill =
    fills.filter {
        (it.tripId != null && it.tripId == e.tripId && kotlin.math.abs(it.tMs - e.tMs) < 5 * 60_000L)
    }.minByOrNull { kotlin.math.abs(it.tMs - e.tMs) }?.copy() ?: run {
        // Only whole-number percentages match. Without a match, from and to stay null.
        val m = Regex("Refuel (\\d+)% → (\\d+)%").find(e.text)
        TripDb.Fill(
            tMs = e.tMs,
            tripId = e.tripId,
            from = m?.groupValues?.get(1)?.toFloatOrNull(),
            to = m?.groupValues?.get(2)?.toFloatOrNull()
        )
    }

fun refuelLabel(e: TripDb.Event, fills: List<TripDb.Fill>): String {
    val f = fillForEvent(e, fills)
    // Known litres → " · <litres> L · <cost>"; otherwise an estimate from the event's tank
    // percentage, if any, followed by " · tap to correct".
    val tail = when {
        f.litres != null -> " · ${Fmt.one(f.litres)} L" + (f.cost?.let { " · ${FuelStats.money(it)}" } ?: "")
        // The event value is a tank percentage. For example, 40 with a 50 L tank shows about 20 L.
        e.value != null -> " · ≈ ${Fmt.one(e.value / 100.0 * DashState.tankLitres)} L · tap to correct"
        else -> " · tap to correct"
    }
    return e.text + tail
}

@Composable
fun EditFillDialog(fill: TripDb.Fill, onDone: (Boolean) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    FillDialog(
        fill = fill,
        lastPrice = null,
        onDismiss = { onDone(false) },
        onSave = { saved ->
            scope.launch {
                // onDone(true) runs only after the insert returns. If the insert throws, onDone is
                // never called.
                com.lanvevio.app.data.TripDb.get(context).tripDao().insertFill(saved)
                onDone(true)
            }
        },
        onDelete = null
    )
}

@Composable
fun FuelCard(s: FuelStats, onOpen: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // The latest fill is offered for correction when it is unpriced and from the last 30 days.
    val unpriced = s.fills.firstOrNull()?.takeIf { !it.priced && System.currentTimeMillis() - it.tMs < 30L * 86_400_000 }
    val title = when {
        unpriced != null -> "Fuel"
        s.fills.isNotEmpty() -> "This month"
        else -> "Fuel"
    }
    SectionCard(title = title, icon = R.drawable.ic_ui_fuel, onOpen = onOpen) {
        when {
            unpriced != null -> {
                Stat("Last fill", "never", s.lastFillAgeSeconds)
                // This counts every unpriced fill in the list, not only those from the last 30
                // days.
                val markers = s.fills.count { !it.priced }
                Text(if (markers > 1) "Logged — $markers gauge markers. Tap to log litres + price."
                     else "Logged (${unpriced.from}%→${unpriced.to}%). Tap to log litres + price "
                          + "for real estimates + tax export.",
                    color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            s.fills.isNotEmpty() -> {
                s.lastFillAgeSeconds?.let { Stat("Last fill", "⛽", it) }
                Text("${Fmt.one(s.litresThisMonth)} L · ${FuelStats.money(s.spendThisMonth)}"
                        + s.costPerKm?.let { " · ${FuelStats.money(it)}/km" }.orEmpty(),
                    color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                s.miPerLitre?.let {
                    Text("${Fmt.one(it * 2.35215)} mi/L consumed", color = cs.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                }
                Text("Tap for the fill log · records each refuel when the app is open.",
                    color = cs.onSurfaceVariant.copy(0.6f), style = MaterialTheme.typography.labelSmall)
            }
            else -> {
                Text("Records your real fills: the ODO is captured when you plug in near a "
                        + "fuel station + idle, then you add litres + pump price (price "
                        + "isn't on the CAN bus). Tap to add the last fill you remember.",
                    color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                Text("Estimate uses your real fills; tax-ready £/monthly export once you've logged litres + price.",
                    color = cs.onSurfaceVariant.copy(0.6f), style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
