/*
 * Builds the Compose UI for choosing a car from CarCatalog and showing the current choice.
 * CarHeader shows either a prompt pill or the selected model's image, title and year, and calls
 * onPick when either is tapped. CarPickerDialog keeps a draft make and model in local remembered
 * state, seeded from CarCatalog.selected. It writes back through CarCatalog.select only when Save
 * is pressed, so Cancel or dismissing leaves the stored selection unchanged. CarThumb draws each
 * picker row's picture, or a same-size placeholder when the model has no image.
 */
package com.lanvevio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.lanvevio.app.CarCatalog

/** Modal picker: choose make → model. Calls onDismiss after selection. */
@Composable
fun CarPickerDialog(onDismiss: () -> Unit) {
    // The draft starts from the stored selection; with none, the first make is shown and no model
    // is chosen, so Save starts disabled. CarCatalog.makes must be non-empty here, since first()
    // throws on an empty list.
    val current = CarCatalog.selected.value
    // remember has no keys, so both drafts are set once when the dialog enters composition; later
    // changes to CarCatalog.selected while it is open do not reset them.
    var makeId by remember { mutableStateOf(current?.makeId ?: CarCatalog.makes.first().id) }
    var modelId by remember { mutableStateOf(current?.id) }

    // Save is enabled only while modelId is non-null, so CarCatalog.model always receives a chosen
    // id; it then calls onDismiss. Cancel and outside taps call onDismiss alone, discarding the
    // draft.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                CarCatalog.select(CarCatalog.model(modelId))
                onDismiss()
            }, enabled = modelId != null) { Text("Save") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Choose your car") },
        text = {
            Column {
                Text("Make", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Tapping the make that is already chosen does nothing, so a picked model
                    // survives a repeated tap. Tapping another make, for example going from make A
                    // with a model chosen to make B, clears modelId and disables Save.
                    CarCatalog.makes.forEach { m ->
                        FilterChip(
                            selected = m.id == makeId,
                            onClick = { if (m.id != makeId) { makeId = m.id; modelId = null } },
                            label = { Text(m.name) },
                        )
                    }
                }
                Spacer(Modifier.height(12.dp))
                Text("Model", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // The list follows makeId only. Changing the make clears modelId, so Save waits
                // for a model row of the shown make.
                CarCatalog.modelsOf(makeId).forEach { m ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .clickable { modelId = m.id }
                            .padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The row's clickable and the radio button both set the same modelId, so
                        // tapping either selects the model.
                        RadioButton(selected = m.id == modelId, onClick = { modelId = m.id })
                        // weight(1f) gives the name and year all the width left over, which keeps
                        // the fixed 72 by 46 dp thumbnail at the row's end.
                        Column(Modifier.weight(1f)) {
                            Text(m.name, style = MaterialTheme.typography.bodyLarge)
                            Text(m.year.toString(),
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        CarThumb(m, Modifier.width(72.dp).height(46.dp))
                    }
                }
            }
        },
    )
}

@Composable
private fun CarThumb(m: CarCatalog.Model, modifier: Modifier) {
    // imageRes is nullable; without it a placeholder of the same size is drawn, so rows with and
    // without photos line up.
    val res = m.imageRes
    if (res != null) {
        Image(
            painter = painterResource(res),
            contentDescription = m.title,
            modifier = modifier,
            contentScale = ContentScale.Fit,
        )
    } else {
        // clip comes before background, so the grey fill takes the rounded corners; the size comes
        // from the caller's modifier.
        Box(
            modifier = modifier
                .clip(RoundedCornerShape(8.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            Text("No photo",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/** Header: hero image + title for the selected car, else a tappable pill. */
@Composable
fun CarHeader(model: CarCatalog.Model?, onPick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // With no model, a full-width tappable pill prompts for a choice, and the early return skips
    // the image layout below.
    if (model == null) {
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(cs.surfaceContainerHigh)
                .clickable(onClick = onPick)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Choose your car", style = MaterialTheme.typography.titleMedium)
                Text("Pick make and model to personalise the app",
                    color = cs.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            Text("Select", color = cs.primary, style = MaterialTheme.typography.labelLarge)
        }
        return
    }
    // The whole card is clickable, so tapping a chosen car also calls onPick.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onPick)
    ) {
        // When imageRes is null the image is left out rather than replaced, so the header shrinks
        // to just the title row.
        model.imageRes?.let { res ->
            Image(
                painter = painterResource(res),
                contentDescription = model.title,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(170.dp),
                contentScale = ContentScale.Fit,
            )
        }
        // Bottom alignment sets the smaller year text on the title's baseline area; the title's
        // weight pushes the year to the right edge.
        Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.Bottom) {
            Text(model.title, style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            Text(model.year.toString(),
                color = cs.onSurfaceVariant, style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(bottom = 2.dp))
        }
    }
}
