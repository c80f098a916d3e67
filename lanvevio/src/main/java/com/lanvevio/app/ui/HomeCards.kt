package com.lanvevio.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

private const val LOW_FUEL_PCT = 15f

private val ConnectedGreen = Color(0xFF2E9E5B)

private val monthFmt = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault())

@Composable
fun MyCarCard(s: CarStatus) {
    val cs = MaterialTheme.colorScheme
    val ctx = LocalContext.current
    val fuel = s.fuelPct
    // A reading of exactly 15 counts as low, and a missing reading never does, so no warning card
    // appears without data.
    val lowFuel = fuel != null && fuel <= LOW_FUEL_PCT
    // Red at 8% or below, orange when low, green otherwise; outline when there is no reading.
    val ringColor = when {
        fuel == null -> cs.outline
        // This must stay ahead of the lowFuel branch, or readings of 8% or below would show orange
        // instead of red.
        fuel <= 8f -> FuelColors.red()
        lowFuel -> FuelColors.orange()
        else -> FuelColors.green()
    }
    val whenText = Days.dateOf(s.atMs).format(DateTimeFormatter.ofPattern("EEE d MMM yyyy", Locale.getDefault())) +
        " · " + Fmt.time(s.atMs)
    var pickCar by remember { mutableStateOf(false) }
    // Dismissing the dialog clears the flag, which removes it from composition.
    if (pickCar) CarPickerDialog(onDismiss = { pickCar = false })
    val connected = rememberCarConnected()
    // Connected outranks parked, so a parked car that is also connected shows "Connected".
    SectionCard(
        title = "My car",
        trailing = {
            if (connected) StatusChip("Connected", ConnectedGreen)
            else if (s.parked) StatusChip("Parked", cs.onSurfaceVariant)
            else StatusChip("Not connected", cs.onSurfaceVariant)
        },
    ) {
        // Tapping the card body opens the car picker.
        Row(Modifier.clickable { pickCar = true }, verticalAlignment = Alignment.CenterVertically) {
            // Fuel ring around a car glyph.
            FuelRing(
                pct = fuel,
                prefs = s.fuelDisplay,
                color = ringColor,
                size = 72.dp,
                strokeWidth = 6.dp,
                backgroundColor = FuelColors.trackColor(),
            ) {
                Box(
                    modifier = Modifier
                        .size(52.dp)
                        .clip(CircleShape)
                        .background(cs.surfaceVariant),
                    contentAlignment = Alignment.Center,
                ) {
                    // The glyph uses the ring's tint so the icon also reflects the fuel state. Its
                    // content description is null.
                    Icon(Icons.Filled.DirectionsCar, null, tint = ringColor, modifier = Modifier.size(22.dp))
                }
            }
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives this column the width left after the 72dp ring and the 14dp spacer.
            Column(Modifier.weight(1f)) {
                if (fuel != null) {
                    val (value, unit) = Fmt.formatFuel(fuel, s.fuelDisplay)
                    // Range mode reads "left", and every other display mode reads "remaining".
                    val remaining = if (s.fuelDisplay == FuelDisplay.RANGE) " left" else " remaining"
                    Text("$value $unit$remaining", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                } else {
                    Text("No reading reported", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                }
                Text(
                    if (s.parked) "Parked here · $whenText" else "Last reported $whenText",
                    style = MaterialTheme.typography.bodySmall,
                    color = cs.onSurfaceVariant,
                )
                if (s.hasPosition) {
                    // The spacers sit inside the clickable column, so the maps link gets 4dp of
                    // extra touch area above and below. A tap here is handled by this inner
                    // clickable instead of opening the car picker.
                    Column(Modifier.clickable { openCarInGoogleMaps(ctx, s.latitude, s.longitude) }) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            "Show in Google Maps →",
                            style = MaterialTheme.typography.bodySmall,
                            color = cs.primary,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Spacer(Modifier.height(4.dp))
                    }
                }
                // The null check is repeated so fuel is smart-cast to non-null for roundToInt
                // below.
                if (lowFuel && fuel != null) {
                    Spacer(Modifier.height(8.dp))
                    // Here ringColor is always orange or red, shown at 12% alpha as the container.
                    Card(
                        colors = CardDefaults.cardColors(
                            containerColor = ringColor.copy(alpha = 0.12f),
                            contentColor = ringColor,
                        ),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // roundToInt rounds to the nearest whole number, so 12.5 shows "13%".
                        Text(
                            "Low fuel — under ${fuel.roundToInt()}%. Time to stop by the pump.",
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
    }
}
