package com.lanvevio.app.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.lanvevio.app.data.TripDb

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
    // Scrolls so the lower fields and the delete button stay reachable when the dialog is taller
    // than the space left.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Day · clock time; tappable to change it unless the fill was recorded automatically.
        val whenLabel =
            Fmt.dayLabel(whenMs.longValue) + " · " + Fmt.time(whenMs.longValue) + if (!fill.auto) "  ·  change" else ""
        // Colour and click share the auto check, so only editable times look tappable.
        Text(
            whenLabel,
            color = if (!fill.auto) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            modifier = if (!fill.auto) Modifier.clickable { pickWhen(context, whenMs) } else Modifier,
        )
        // Both gauge readings are force-unwrapped, so callers must pass an estimate only when
        // pctBefore and pctAfter are set; otherwise this throws.
        estimate?.let {
            Text(
                "Gauge rose ${Fmt.int(fill.pctBefore!!)}% → ${Fmt.int(fill.pctAfter!!)}% (≈${Fmt.one(it)} L)",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall
            )
        }
        // Fields keep the raw text as typed, so partial input such as "12." survives; nothing here
        // parses it or updates one field from another.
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
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier.fillMaxWidth().clickable { full.value = !full.value },
        ) {
            // With onCheckedChange null the box takes no clicks itself, so the row's clickable is
            // the single toggle and a tap never flips it twice.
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
        // Shown only when a delete handler is given.
        onDelete?.let { del -> TextButton(onClick = del) { deleteLabel() } }
    }
}
