package com.lanvevio.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.lanvevio.app.DashState
import com.lanvevio.app.data.TripDb
import kotlin.math.abs

@Composable
fun FillDialog(fill: TripDb.Fill, lastPrice: Double?, onDismiss: () -> Unit, onSave: (TripDb.Fill) -> Unit, onDelete: (() -> Unit)?) {
    // Fixed-point text with `d` decimals; empty for a missing value.
    fun str(v: Double?, d: Int): String =
        if (v == null) "" else String.format(java.util.Locale.US, "%.${d}f", v)

    val ctx = LocalContext.current
    var litres by remember { mutableStateOf(str(fill.litres, 2)) }
    // Prefill the last known price only when this fill has no price and no cost, so a stored cost
    // is never paired with a guessed price.
    var price  by remember { mutableStateOf(str(fill.pricePerL ?: if (fill.cost == null) lastPrice else null, 2)) }
    // A total within half a penny of a whole number shows without decimals, e.g. 45.004 shows as
    // "45" and 45.50 as "45.50".
    var total  by remember { mutableStateOf(fill.cost?.let { str(it, if (abs(it - Math.round(it)) < 0.005) 0 else 2) } ?: "") }
    var full   by remember { mutableStateOf(fill.fullTank) }
    var whenMs by remember { mutableLongStateOf(fill.tMs) }
    // Blank or unparseable fields save as null. A typed price wins; otherwise the price is derived
    // as total divided by litres when both parse.
    fun save() {
        val lit = litres.trim().toDoubleOrNull()
        val tot = total.trim().toDoubleOrNull()
        val ppl = price.trim().toDoubleOrNull()
        onSave(fill.copy(litres = lit,
            pricePerL = ppl ?: if (lit != null && tot != null) tot / lit else null,
            cost = tot, fullTank = full, tMs = whenMs))
    }
    // Null when no level jump was recorded, which hides the estimate line. For example, 25% of a
    // 50 L tank gives 12.5 L.
    val estimateL = fill.pctAdded?.let { it / 100.0 * DashState.tankLitres }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = ::save) { Text("Save") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text(if (fill.id == 0L) "Add fill-up" else "Fill-up") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.verticalScroll(rememberScrollState())) {
                if (estimateL != null) {
                    Text("Level jumped ${String.format(java.util.Locale.US, "%.0f", fill.pctAdded)}% → ≈${String.format(java.util.Locale.US, "%.1f", estimateL)}L added (rough estimate).",
                        style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.primary)
                }
                // Only shown when the caller can remove the fill. An id above zero means the fill
                // is stored, so the label reads Delete; otherwise it reads Discard.
                if (onDelete != null) {
                    OutlinedButton(onClick = onDelete,
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                        modifier = Modifier.fillMaxWidth()) { Text(if (fill.id > 0) "Delete" else "Discard") }
                }
                Text("Date / time (tap to change)", style = MaterialTheme.typography.labelMedium)
                // Picking a date sets that day at the current clock time, then opens the time
                // picker. Cancelling the time picker keeps that clock time.
                OutlinedButton(modifier = Modifier.fillMaxWidth(), onClick = {
                    val cal = java.util.Calendar.getInstance().also { it.timeInMillis = whenMs }
                    fun pick() {
                        android.app.TimePickerDialog(ctx, { _, hh, mm ->
                            whenMs = java.util.Calendar.getInstance().apply {
                                // Start from the newly picked date and replace only the hour and
                                // minute, zeroing seconds and milliseconds.
                                timeInMillis = whenMs; set(java.util.Calendar.HOUR_OF_DAY, hh)
                                set(java.util.Calendar.MINUTE, mm); set(java.util.Calendar.SECOND, 0); set(java.util.Calendar.MILLISECOND, 0)
                            }.timeInMillis
                        }, cal.get(java.util.Calendar.HOUR_OF_DAY), cal.get(java.util.Calendar.MINUTE), true).show()
                    }
                    android.app.DatePickerDialog(ctx, { _, yy, mo, dd ->
                        whenMs = java.util.Calendar.getInstance().apply { set(yy, mo, dd) }.timeInMillis; pick()
                    }, cal.get(java.util.Calendar.YEAR), cal.get(java.util.Calendar.MONTH), cal.get(java.util.Calendar.DAY_OF_MONTH)).show()
                }) {
                    Text(java.text.SimpleDateFormat("EEE d MMM yyyy, HH:mm", java.util.Locale.US).format(java.util.Date(whenMs)))
                }
                OutlinedTextField(litres, { litres = it }, singleLine = true, label = { Text("Litres put in") },
                    modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                OutlinedTextField(price, { price = it }, singleLine = true, label = { Text("p/L (pump price)") },
                    modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                OutlinedTextField(total, { total = it }, singleLine = true, label = { Text("Total cost £ (if you know it)") },
                    modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
                // The whole row is clickable, so tapping the label also toggles the checkbox.
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().clickable { full = !full }) {
                    Checkbox(full, { full = it }); Spacer(Modifier.width(6.dp)); Text("Full tank (fill to the nozzle)")
                }
            }
        })
}
