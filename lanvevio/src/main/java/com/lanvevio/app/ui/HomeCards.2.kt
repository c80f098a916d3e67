package com.lanvevio.app.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanvevio.app.CarCatalog
import com.lanvevio.app.DashState
import com.lanvevio.app.R

// Column content of the car card: the car header, the range and fuel rows,
// the refuel pill, and the last-known spot row with its map and navigate icon.
@Composable
private fun MyCarCardContent(
    status: CarStatus,
    colors: ColorScheme,
    pickingState: MutableState<Boolean>,
    fuel: Float?,
    ringColor: Color,
    low: Boolean,
    context: Context,
    whenText: String,
    columnScope: ColumnScope,
) {
    val selectedModel = CarCatalog.selected.value
    val model = selectedModel
    // Tapping the header only sets pickingState; whatever reads that state shows the picker.
    CarHeader(model) { pickingState.value = true }
    Spacer(Modifier.height(16.dp))

    // Fuel ring + range.
    Row(verticalAlignment = Alignment.CenterVertically) {
        FuelRing(fuel, ringColor, Modifier.size(96.dp))
        Spacer(Modifier.width(20.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.Bottom) {
                val rangeStyle = MaterialTheme.typography.headlineMedium
                // An unknown range shows a dash, but the " km range" suffix is always drawn.
                val rangeText = status.rangeKm?.let(Fmt::int) ?: "—"
                Text(rangeText, style = rangeStyle, fontWeight = FontWeight.Bold)
                Text(
                    " km range", style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Normal,
                    modifier = Modifier.padding(bottom = 4.dp)
                )
            }
            // The litres line appears only when the fuel level is known. The ring still gets the
            // null level.
            fuel?.let {
                val litres = DashState.litresInTank(it)
                val litresText = "≈ ${Fmt.one(litres)} L in tank"
                Text(
                    litresText, style = MaterialTheme.typography.bodyMedium,
                    color = colors.onSurfaceVariant
                )
            }
            // The caller decides low. The pill reuses ringColor, with a 15% alpha copy as its
            // background.
            if (low) {
                Spacer(Modifier.height(8.dp))
                Pill(
                    "Refuel soon",
                    ringColor.copy(alpha = 0.15f),
                    ringColor,
                    R.drawable.ic_ui_fuel
                )
            }
        }
    }
    Spacer(Modifier.height(16.dp))

    // Last known location row; clickable only when we have a spot.
    val lat = status.lat
    val lon = status.lon
    // This flag gates the click and the label. The map block below re-checks lat and lon directly
    // so that they smart-cast to non-null for SpotMap.
    val hasSpot = lat != null && lon != null
    // Order matters: clip comes before background so the fill is rounded, and clickable comes
    // before padding so the whole card, padding included, takes taps.
    val spotCard = Modifier.fillMaxWidth()
        .clip(RoundedCornerShape(14.dp))
        .background(colors.surfaceContainerLow)
        .border(1.dp, colors.outlineVariant, RoundedCornerShape(14.dp))
        .let { if (hasSpot) it.clickable { openSpotInMaps(lat, lon, columnScope, context) } else it }
        .padding(10.dp)
    Row(spotCard, verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(40.dp).clip(RoundedCornerShape(10.dp))
                .background(colors.primary.copy(alpha = 0.12f)),
            contentAlignment = Alignment.Center
        ) {
            Box(
                Modifier.size(26.dp).clip(CircleShape).background(colors.primary),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    "P",
                    fontWeight = FontWeight.Bold,
                    color = colors.onPrimary,
                    style = MaterialTheme.typography.titleSmall
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // A missing spot wins over the parked flag, so a parked car without coordinates still
            // reads "At end of last drive".
            val statusLabel = when {
                !hasSpot -> "At end of last drive"
                status.parked -> "Parked here"
                else -> "Last position"
            }
            Text(statusLabel, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            Text(whenText, style = MaterialTheme.typography.bodySmall, color = colors.onSurfaceVariant)
        }
        // Mini map preview + nav chevron — only when we have a spot.
        if (lat != null && lon != null) {
            Spacer(Modifier.width(8.dp))
            Box(Modifier.size(76.dp, 48.dp).clip(RoundedCornerShape(8.dp))) {
                SpotMap(lat, lon, heightDp = 48)
                // Overlay on top of the map that takes its pointer input.
                Box(
                    Modifier.matchParentSize()
                        .pointerInput(Unit) {
                            // The loop never exits, so this handler keeps receiving every event
                            // over the map for as long as the box is shown; nothing here consumes
                            // them.
                            awaitPointerEventScope {
                                while (true) awaitPointerEvent()
                            }
                        }
                )
            }
            Icon(
                imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
                contentDescription = "Navigate to car",
                tint = colors.onSurfaceVariant,
                modifier = Modifier.padding(start = 4.dp)
            )
        }
    }
}
