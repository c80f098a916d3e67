/*
 * Renders the Fuel tab, the dashboard fuel card and refuel event labels from a FuelStats snapshot.
 * FuelScreen loads that snapshot on the IO dispatcher inside a LaunchedEffect keyed on
 * TripRecorder.version and a local reload counter, so it reloads when either changes. The fill
 * being edited lives in a single nullable state that FillDialog opens from. Save, edit, delete and
 * import calls clear that state first and then run their storage work in a coroutine, with the
 * counter passed along. On save, FillDialog's string fields are parsed and reconciled by saveFill
 * before the copied fill reaches the caller.
 */
package com.lanvevio.app.ui

import kotlinx.coroutines.withContext
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.runtime.mutableIntStateOf
import com.lanvevio.app.Brand
import com.lanvevio.app.TripRecorder
import kotlinx.coroutines.Dispatchers
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.ui.Alignment
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import kotlin.math.abs
import androidx.compose.runtime.MutableLongState
import android.app.DatePickerDialog
import androidx.compose.runtime.rememberCoroutineScope
import java.util.Calendar
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight

// The work runs in a coroutine; the editor is closed first.
private fun onFillSaved(
    scope: CoroutineScope, context: Context,
    saved: TripDb.Fill, reload: MutableIntState, editing: MutableState<TripDb.Fill?>,
) {
    editing.value = null
    // The coroutine captures the saved fill itself, so clearing the editing state just before
    // cannot change what gets written.
    scope.launch { saveFillAndReload(context, saved, reload) }
}

/**
 * Same steps as onFillSaved; FuelScreen routes fills with id 0 to onFillSaved and every other id
 * here.
 */
private fun onFillEdited(
    scope: CoroutineScope, context: Context,
    f: TripDb.Fill, reload: MutableIntState, editing: MutableState<TripDb.Fill?>,
) {
    editing.value = null
    scope.launch { saveFillAndReload(context, f, reload) }
}

private fun onCsvPicked(scope: CoroutineScope, context: Context, uri: Uri?) {
    // The document picker returns a null Uri when the user backs out, so nothing is launched then.
    uri ?: return
    scope.launch { importCsv(context, uri) }
}

/**
 * Six tiles, each a lambda that receives its grid cell's modifier; any statistic that is null
 * shows "—" instead of a number.
 */
@Composable
private fun FuelSummary(
    s: FuelStats,
) {
    // Taken once per composition so both month tiles measure against the same month.
    val now = YearMonth.now()
    SectionCard("Spending", icon = R.drawable.ic_ui_fuel) {
        StatGrid(listOf(
            { m -> thisMonthTile(s, now, m) },
            { m -> FuelSummaryLastMonth(s, now, m) },
            { m -> StatTile("Avg price", s.avgPricePerL?.let { FuelStats.money(it, 2) } ?: "—", "/L", m) },
            { m -> StatTile("Cost per km", s.costPerKm?.let { FuelStats.money(it, 2) } ?: "—", modifier = m) },
            { m -> StatTile("Economy (30 days)", s.kmPerL30?.let { Fmt.one(it) } ?: "—", "km/L", m) },
            { m -> StatTile("Fill-ups", s.fills.size.toString(), modifier = m) },
        ))
        // Tank size from logged litres: offer a one-tap capacity update when the
        // inferred value differs from the setting by at least 1 L.
        s.gaugeCapacitySuggestion?.let { inferred ->
            var applied by remember { mutableStateOf(false) }
            // The hint shows only while it has not been applied and the gap is at least 1 L, e.g.
            // inferred 43.6 vs setting 45 gives 1.4 and shows it, while 44.5 vs 45 does not.
            if (!applied && kotlin.math.abs(inferred - DashState.tankLitres) >= 1.0) {
                Spacer(Modifier.height(10.dp))
                Text("Litres you entered suggest the fuel gauge covers ≈" +
                    "${Fmt.one(inferred)} L for 0–100% (setting: ${Fmt.one(DashState.tankLitres.toDouble())} L). " +
                    "Using it makes every % → litres estimate match your receipts.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
                // The stored value is clamped to 10–150 L, e.g. an inferred 180 saves 150; applied
                // stays true while this summary stays composed, so the hint does not come back
                // even if the clamped value still differs.
                TextButton(onClick = { DashState.setTankLitres(inferred.toFloat().coerceIn(10f, 150f)); applied = true }) {
                    Text("Use ${Fmt.one(inferred)} L")
                }
            }
        }
    }
}

@Composable
private fun thisMonthTile(s: FuelStats, now: YearMonth, m: Modifier) {
    // Spend for the current calendar month, formatted with the app's money format.
    StatTile("This month", FuelStats.money(s.spend(now)), modifier = m)
}

/**
 * Fuel summary tile showing the spend of the month before [now].
 */
@Composable
private fun FuelSummaryLastMonth(stats: FuelStats, now: YearMonth, modifier: Modifier) {
    // minusMonths rolls over the year, so January yields December of the previous year.
    val lastMonth = now.minusMonths(1)
    StatTile("Last month", FuelStats.money(stats.spend(lastMonth)), modifier = modifier)
}

/**
 * One detected (or manually-added) fill-up. The litres figure prefers the logged value;
 * otherwise it shows an estimate from the gauge, marked as such, with an "Add price" pill
 * while the fill is unpriced.
 */
@Composable
internal fun FillRow(fill: TripDb.Fill, stats: FuelStats, onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // Read during composition; the gauge estimate below uses this tank size.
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
                // An unpriced fill always shows "Add price", even when it is also a full tank; a
                // priced fill that is not full shows no pill.
                if (!fill.priced) {
                    Pill("Add price", bg = cs.secondary.copy(alpha = 0.15f), fg = cs.secondary)
                } else if (fill.fullTank) Pill("Full tank")
            }
            Spacer(Modifier.height(4.dp))
            // Headline figure: litres · spend, or the %-span estimate when litres unknown.
            val litres = fill.litres
            val cost = fill.cost
            // Litres with cost shows both, litres alone shows litres; a cost without litres is not
            // shown here, and with no litres the gauge estimate gets a "≈" mark, or plain
            // "Fill-up" when there is no estimate either.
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
                    "${Fmt.int(fill.pctBefore!!.toDouble())}% → ${Fmt.int(fill.pctAfter!!.toDouble())}%"
                },
                fill.pricePerL?.let { "${FuelStats.money(it, 2)}/L" },
                stats.fullToFull(fill)?.let { (km, rate) ->
                    "${Fmt.int(km)} km since last full" +
                        (rate?.let { " · ${Fmt.one(it)} km/L" } ?: "")
                },
                if (fill.auto) null else "added manually",
            ).joinToString(" · ")
            // The sub-line is empty when none of the four parts apply, and then it is not drawn.
            if (sub.isNotEmpty()) {
                Text(sub, style = MaterialTheme.typography.bodySmall, color = cs.onSurfaceVariant)
            }
        }
    }
}

@Composable
fun FillDialog(fill: TripDb.Fill, lastPrice: Double?, onDismiss: () -> Unit, onSave: (TripDb.Fill) -> Unit, onDelete: (() -> Unit)?) {
    // Fixed-point text with `d` decimals; empty for a missing value.
    fun str(v: Double?, d: Int): String =
        if (v == null) "" else String.format(java.util.Locale.US, "%.${d}f", v)

    val ctx = LocalContext.current
    val litres = remember { mutableStateOf(str(fill.litres, 2)) }
    // The last known price is prefilled only when the fill has neither its own price nor a cost,
    // so an existing total is never paired with a guessed price.
    val price = remember { mutableStateOf(str(fill.pricePerL ?: if (fill.cost == null) lastPrice else null, 2)) }
    // A whole-looking total drops its decimals: 40.003 becomes "40", while 40.25 stays "40.25".
    val total = remember { mutableStateOf(fill.cost?.let { str(it, if (abs(it - Math.round(it)) < 0.005) 0 else 2) } ?: "") }
    val full = remember { mutableStateOf(fill.fullTank) }
    // Starts at the fill's own time and changes only through the date picker.
    val whenMs = remember { mutableLongStateOf(fill.tMs) }
    // Recomputed on every recomposition from the current tank size, e.g. a 60% rise with a 45 L
    // tank gives 27 L; null when there is no gauge span.
    val estimateL = fill.pctAdded?.let { it / 100.0 * DashState.tankLitres }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { saveFill(onSave, fill, litres, price, total, whenMs, full) }) { Text("Save") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(if (fill.id == 0L) "Add fill-up" else "Fill-up") },
        text = { FillDialogContent(fill, ctx, estimateL, onDelete, whenMs, litres, price, total, full) })
}

// Content of the fill dialog: the date line, the litres, price and total fields,
// the full-tank checkbox and the optional delete button.
@Composable
private fun FillDialogContent(
    fill: TripDb.Fill, context: Context, estimate: Double?, onDelete: (() -> Unit)?,
    whenMs: MutableLongState,
    litres: MutableState<String>,
    price: MutableState<String>,
    total: MutableState<String>,
    full: MutableState<Boolean>,
) {
    // Scrolls so every field and the checkbox stay reachable when the keyboard takes up the
    // screen.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Day · clock time; tappable to change it unless the fill was recorded automatically.
        val whenLabel =
            Fmt.dayLabel(whenMs.longValue) + " · " + Fmt.time(whenMs.longValue) + if (!fill.auto) "  ·  change" else ""
        Text(
            whenLabel,
            color = if (!fill.auto) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            modifier = if (!fill.auto) Modifier.clickable { pickFillDate(context, whenMs) } else Modifier,
        )
        // estimate is non-null only when pctAdded is, and the line again relies on both gauge
        // percentages being set then.
        estimate?.let {
            Text(
                "Gauge rose ${Fmt.int(fill.pctBefore!!.toDouble())}% → ${Fmt.int(fill.pctAfter!!.toDouble())}% (≈${Fmt.one(it)} L)",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall
            )
        }
        OutlinedTextField(
            value = litres.value, onValueChange = { litres.value = it }, label = { Text(litresLabel()) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true,
        )
        OutlinedTextField(
            value = price.value, onValueChange = { price.value = it }, label = { Text(priceLabel()) },
            prefix = { Text(pricePrefix()) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true,
        )
        OutlinedTextField(
            value = total.value, onValueChange = { total.value = it }, label = { Text(totalLabel()) },
            prefix = { Text(totalPrefix()) },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true,
        )
        // The whole row toggles the flag; the Checkbox has no handler of its own, so a tap is not
        // handled twice.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier.fillMaxWidth().clickable { full.value = !full.value },
        ) {
            Checkbox(
                checked = full.value, onCheckedChange = null,
                modifier = Modifier.padding(end = 8.dp, top = 8.dp, bottom = 8.dp),
            )
            Column(horizontalAlignment = Alignment.Start) {
                Text("Filled to full", style = MaterialTheme.typography.bodyLarge)
                Text(
                    "Needed for full-to-full km/L",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Shown only when a delete action is given: FuelScreen gives one only for stored fills,
        // EditFillDialog never does.
        onDelete?.let { del -> TextButton(onClick = del) { deleteLabel() } }
    }
}

// Field labels of the fill dialog; amounts take the app currency as their prefix.
private fun litresLabel(): String = "Litres"
private fun priceLabel(): String = "Price per litre"
/**
 * The currency is read on each call, so a change of currency shows up the next time the fields are
 * drawn.
 */
private fun pricePrefix(): String = FuelStats.getCurrency()
private fun totalLabel(): String = "Total cost"
private fun totalPrefix(): String = FuelStats.getCurrency()

@Composable
private fun deleteLabel() {
    Text("Delete", color = MaterialTheme.colorScheme.error)
}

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
        // Unparsable, zero or negative input counts as missing, so "0" in any field is treated
        // like an empty field.
        val l = litres.value.toDoubleOrNull()?.takeIf { it > 0 }
        val p = price.value.toDoubleOrNull()?.takeIf { it > 0 }
        val t = total.value.toDoubleOrNull()?.takeIf { it > 0 }
        // Examples: 40 L at 1.8 with no total gives 72; 40 L, 1.8 and 80 differ by 8, so the price
        // becomes 2.0; 40 L, 1.8 and 72.3 agree within 0.5 and are kept as typed; with one field
        // or none, nothing is derived.
        val (vL, vP, vT) = when {
            l != null && p != null && t != null && kotlin.math.abs(l * p - t) > 0.5 -> Triple(l, t / l, t)
            l != null && p != null && t == null -> Triple(l, p, l * p)
            l != null && t != null && p == null -> Triple(l, t / l, t)
            p != null && t != null && l == null -> Triple(t / p, p, t)
            else -> Triple(l, p, t)
        }
        // copy keeps the id, the auto flag and the gauge percentages; only the time, the three
        // amounts and the full-tank flag come from the dialog.
        onSave(fill.copy(tMs = whenMs.longValue, litres = vL, pricePerL = vP, cost = vT, fullTank = full.value))
    }

private fun pickFillDate(context: Context, whenMs: MutableLongState) {
    pickDate(context, whenMs.longValue) { whenMs.longValue = it }
}

private fun pickDate(context: Context, ms: Long, onPicked: (Long) -> Unit) {
    // The calendar starts at the current time; set(y, m, d) changes only the date, so the fill's
    // time of day is kept, and both APIs number months from zero.
    val c = Calendar.getInstance().apply { timeInMillis = ms }
    DatePickerDialog(context, { _, y, m, d ->
        c.set(y, m, d)
        onPicked(c.timeInMillis)
    }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).apply {
        // Dates after now cannot be chosen.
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
        // A fill matches only when both trip ids are non-null and equal and the gap is strictly
        // under 300,000 ms; on ties minByOrNull keeps the first in list order. With no text match,
        // both percentages stay null.
        val m = Regex("Refuel (\\d+)% → (\\d+)%").find(e.text)
        // The fallback is not stored here; it only carries the event's time, trip and gauge
        // percentages.
        TripDb.Fill(
            tMs = e.tMs,
            tripId = e.tripId,
            pctBefore = m?.groupValues?.get(1)?.toFloatOrNull(),
            pctAfter = m?.groupValues?.get(2)?.toFloatOrNull()
        )
    }

fun refuelLabel(e: TripDb.Event, fills: List<TripDb.Fill>): String {
    val f = fillForEvent(e, fills)
    // Known litres → " · <litres> L · <cost>"; otherwise an estimate from the event's tank
    // percentage, if any, followed by " · tap to correct".
    val tail = when {
        // A matched or built fill with litres wins over the event's own percentage, and the cost
        // is appended only when known.
        f.litres != null -> " · ${Fmt.one(f.litres!!)} L" + (f.cost?.let { " · ${FuelStats.money(it)}" } ?: "")
        // e.value is read as a percentage of the tank, e.g. 40 with a 45 L tank shows ≈18 L.
        e.value != null -> " · ≈ ${Fmt.one(e.value / 100.0 * DashState.tankLitres)} L · tap to correct"
        else -> " · tap to correct"
    }
    return e.text + tail
}

@Composable
fun EditFillDialog(fill: TripDb.Fill, onDone: (Boolean) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // lastPrice is null, so the price field starts empty unless the fill has its own price or
    // cost, and no delete action is offered.
    FillDialog(
        fill = fill,
        lastPrice = null,
        onDismiss = { onDone(false) },
        onSave = { saved ->
            scope.launch {
                // saveFill inserts a new fill or updates a stored one, and calls onDone(true) only
                // after the write returns. If the write throws, onDone is never called.
                saveFill(context, saved, onDone)
            }
        },
        onDelete = null
    )
}

@Composable
internal fun FuelCard(s: FuelStats, onOpen: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // The latest fill is offered for correction when it is unpriced and from the last 30 days.
    val unpriced = s.fills.firstOrNull()?.takeIf { !it.priced && System.currentTimeMillis() - it.tMs < 30L * 86_400_000 }
    // The title is "Fuel" both for a recent unpriced fill and for an empty log; "This month"
    // appears only when spend figures are shown.
    val title = when {
        unpriced != null -> "Fuel"
        s.fills.isNotEmpty() -> "This month"
        else -> "Fuel"
    }
    SectionCard(title = title, icon = R.drawable.ic_ui_fuel, onOpen = onOpen) {
        fuelCardContent(unpriced, s, cs)
    }
}

// Content of the fuel card section: the latest unpriced fill-up, the month's spend
// and the change against the previous month.
@Composable private fun ColumnScope.fuelCardContent(
  unpriced: TripDb.Fill?, s: FuelStats, cs: ColorScheme) {
  // Three mutually exclusive bodies: the recent unpriced fill takes priority, then the empty log,
  // then the monthly spend.
  if (unpriced != null) {
    Text("Refuel on ${Fmt.dayLabel(unpriced.tMs)} · ${Fmt.time(unpriced.tMs)}",
      style = MaterialTheme.typography.titleMedium)
    Spacer(Modifier.height(2.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
      val litres = unpriced.litres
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
    val now = YearMonth.now()
    // Both months are measured from the same YearMonth.now(), so they stay adjacent.
    val spend = s.spend(now); val lastMonthSpend = s.spend(now.minusMonths(1))
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text(FuelStats.money(spend), Modifier.weight(1f), fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.headlineMedium, softWrap = false, maxLines = 1)
      Column(horizontalAlignment = Alignment.End) {
        s.costPerKm?.let { Text("${FuelStats.money(it, 2)}/km", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall) }
        s.avgPricePerL?.let { Text("${FuelStats.money(it, 2)}/L", color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
      }
    }
    // The comparison is skipped when last month had no spend, which also avoids dividing by zero.
    if (lastMonthSpend > 0) {
      Spacer(Modifier.height(4.dp))
      // E.g. spend 90 against 120 gives −25, shown as "↓ 25%" in green; an unchanged spend gives 0
      // and shows "↑ 0%" in the secondary colour.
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

/**
 * The Fuel tab: spending summary, the fill-up log (tap to edit), adding a fill, the CSV export
 * and import. Reloads after each change here and whenever a trip records a refuel.
 */
@Composable
fun FuelScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keys the load effect; any change to its value restarts the load.
    val reload = remember { mutableIntStateOf(0) }
    // Until the first load finishes, the screen shows empty stats built with the current tank
    // size.
    val stats = remember { mutableStateOf(FuelStats(emptyList(), emptyList(), DashState.tankLitres)) }
    val editing = remember { mutableStateOf<TripDb.Fill?>(null) }
    // Reading intValue here subscribes this composable, so a new version recomposes it and rekeys
    // the effect.
    val version = TripRecorder.version.intValue
    // A change of either key cancels a running load and starts a new one.
    LaunchedEffect(version, reload.intValue) {
        stats.value = withContext(Dispatchers.IO) { loadFuelStats(context) }
    }
    // A null Uri means the user cancelled the save dialog, and no export runs.
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        uri?.let { scope.launch { exportFuelCsv(context, it) } }
    }
    val import = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        onCsvPicked(scope, context, uri)
    }
    val s = stats.value
    TabScaffold("Fuel") {
        item(key = "summary") { FuelSummary(s) }
        item(key = "actions") {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A fresh fill has the current time, auto = false so its date can be changed, and
                // a default id, which routes it to onFillSaved.
                Button(onClick = { editing.value = TripDb.Fill(tMs = System.currentTimeMillis(), auto = false) },
                    modifier = Modifier.fillMaxWidth()) { Text("Add fill-up") }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only the suggested name is set here; the user can rename it in the system
                    // dialog.
                    OutlinedButton(onClick = { export.launch("${Brand.fileName(context)}-fuel.csv") },
                        modifier = Modifier.weight(1f)) { Text("Export CSV") }
                    // The filter accepts any text type, not only CSV.
                    OutlinedButton(onClick = { import.launch(arrayOf("text/*")) }, modifier = Modifier.weight(1f)) { Text("Import CSV") }
                }
            }
        }
        // Lazy list keys must be unique, so every fill shown needs a distinct id.
        items(s.fills, key = { it.id }) { f -> FillRow(f, s, onClick = copyEditingAction(f, editing)) }
    }
    editing.value?.let { f ->
        FillDialog(
            fill = f,
            lastPrice = s.fills.firstNotNullOfOrNull { it.pricePerL },
            onDismiss = { editing.value = null },
            onSave = { saved ->
                if (saved.id == 0L) onFillSaved(scope, context, saved, reload, editing)
                else onFillEdited(scope, context, saved, reload, editing)
            },
            onDelete = if (f.id > 0) { { editing.value = null; scope.launch { deleteFillAndReload(context, f, reload) } } } else null,
        )
    }
}
