/*
 * Compose cards for the home screen: a car status card with a fuel gauge, range, connection chip
 * and last known spot; a seven-day distance bar chart with trip, time and fuel totals; a month
 * header with totals; and a per-day summary card with a route thumbnail. Data arrives as CarStatus
 * and DaySummary values, while the tank size comes from DashState.tankLitres and the car model
 * from CarCatalog.selected. Route thumbnails are computed on the IO dispatcher and kept in
 * ShapeCache.map so later compositions can reuse them. The connection chip combines a LiveData
 * observer on CarConnection with whether TripRecorder has a trip being recorded.
 */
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
import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.pointerInput
import com.lanvevio.app.CarCatalog
import com.lanvevio.app.DashState
import com.lanvevio.app.R
import android.content.Intent
import android.net.Uri
import androidx.car.app.connection.CarConnection
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.lifecycle.Observer
import com.lanvevio.app.TripRecorder
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.ui.text.style.TextAlign
import java.time.LocalDate
import java.time.format.TextStyle
import kotlin.text.removeSuffix
import androidx.compose.runtime.produceState
import com.lanvevio.app.data.TripDb
import java.time.YearMonth
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import kotlin.math.cos
import kotlin.math.max

/**
 * Fuel percentage at or below which the card shows the "Refuel soon" pill and the ring turns
 * orange, e.g. 15% counts as low but 15.5% does not.
 */
private const val LOW_FUEL_PCT = 15f

/**
 * Fixed green for the "Connected" chip, so it does not follow the theme's color scheme.
 */
private val ConnectedGreen = Color(0xFF2E9E5B)

/**
 * Top-level formatter, built once with the default locale at initialisation; MonthHeader
 * uppercases its output.
 */
private val monthFmt = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.getDefault())

@Composable
fun MyCarCard(s: CarStatus) {
    // The car card's status, color and picker state are worked out here and passed into
    // MyCarCardContent rather than computed there.
    val cs = MaterialTheme.colorScheme
    val ctx = LocalContext.current
    val fuel = s.fuelPct
    // Low only when a reading exists, so a missing fuel value never shows the refuel pill.
    val lowFuel = fuel != null && fuel <= LOW_FUEL_PCT
    // Red at 8% or below, orange when low, green otherwise; outline when there is no reading.
    val ringColor = when {
        fuel == null -> cs.outline
        // Checked before lowFuel, so 8% gives red, 12% gives orange, and 40% gives green.
        fuel <= 8f -> FuelColors.red()
        lowFuel -> FuelColors.orange()
        else -> FuelColors.green()
    }
    // Date and time of the status reading, joined by a middle dot; both use the device's default
    // locale.
    val whenText = Days.dateOf(s.atMs).format(DateTimeFormatter.ofPattern("EEE d MMM yyyy", Locale.getDefault())) +
        " · " + Fmt.time(s.atMs)
    // Opens the car picker: CarHeader's click sets it true and the dialog's dismiss sets it false,
    // so the dialog stays on screen for as long as this is true.
    val pickCar = remember { mutableStateOf(false) }
    if (pickCar.value) CarPickerDialog(onDismiss = { pickCar.value = false })
    val connected = rememberCarConnected()
    // The trailing chip checks conditions in order: a live connection wins over parked, and "Not
    // connected" covers everything else.
    SectionCard(
        title = "My car",
        trailing = {
            if (connected) StatusChip("Connected", ConnectedGreen)
            else if (s.parked) StatusChip("Parked", cs.onSurfaceVariant)
            else StatusChip("Not connected", cs.onSurfaceVariant)
        },
    ) {
        // Runs inside SectionCard's column content, so `this` is that column's scope.
        MyCarCardContent(s, cs, pickCar, fuel, ringColor, lowFuel, ctx, whenText, this)
    }
}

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
    // Reading the selected model here lets the header follow changes to CarCatalog.selected.
    val model = CarCatalog.selected.value
    CarHeader(model) { pickingState.value = true }
    Spacer(Modifier.height(16.dp))

    // Fuel ring + range.
    Row(verticalAlignment = Alignment.CenterVertically) {
        FuelRing(fuel, ringColor, Modifier.size(96.dp))
        Spacer(Modifier.width(20.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.Bottom) {
                val rangeStyle = MaterialTheme.typography.headlineMedium
                // A missing range shows a dash instead of a number.
                val rangeText = status.rangeKm?.let { Fmt.int(it.toDouble()) } ?: "—"
                Text(rangeText, style = rangeStyle, fontWeight = FontWeight.Bold)
                Text(
                    " km range", style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Normal,
                    modifier = Modifier.padding(bottom = 4.dp)
                )
            }
            fuel?.let {
                // The litres line only appears when a fuel percentage exists, because the estimate
                // is derived from that percentage.
                val litres = DashState.litresInTank(it)
                val litresText = "≈ ${Fmt.one(litres.toDouble())} L in tank"
                Text(
                    litresText, style = MaterialTheme.typography.bodyMedium,
                    color = colors.onSurfaceVariant
                )
            }
            if (low) {
                Spacer(Modifier.height(8.dp))
                // Reuses the ring color, at 15% alpha for the background, so the pill is orange or
                // red to match the gauge.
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
    // Copying lat and lon into locals lets the compiler smart-cast them to Double inside the click
    // handler and the map preview.
    val hasSpot = lat != null && lon != null
    // clickable comes before padding, so the whole rounded card, padding included, responds to
    // taps; without a spot no click handler is attached at all.
    val spotCard = Modifier.fillMaxWidth()
        .clip(RoundedCornerShape(14.dp))
        .background(colors.surfaceContainerLow)
        .border(1.dp, colors.outlineVariant, RoundedCornerShape(14.dp))
        .let { if (hasSpot) it.clickable { openCarLocation(context, lat, lon) } else it }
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
            // Order matters: with no coordinates the label is always "At end of last drive", even
            // when the car is parked.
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
            // The preview is clipped to a 76×48 dp rounded box, and the overlay Box below fills it
            // exactly.
            Box(Modifier.size(76.dp, 48.dp).clip(RoundedCornerShape(8.dp))) {
                SpotMap(lat, lon, heightDp = 48)
                // Overlay on top of the map that takes its pointer input.
                Box(
                    Modifier.matchParentSize()
                        .pointerInput(Unit, noopPointerLoop)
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

// Opens the car's parked location in a maps app; failures to start the activity are ignored.
private fun openCarLocation(context: Context, lat: Double, lon: Double) {
    // Locale.US keeps a dot as the decimal separator whatever the device locale is; six decimals
    // turn 52.1 into 52.100000.
    val uri = Uri.parse("geo:0,0?q=%.6f,%.6f(My car)".format(Locale.US, lat, lon))
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) }
}

/** True when an Android Auto projection is connected or a trip is being recorded. */
@Composable
fun rememberCarConnected(): Boolean {
    val context = LocalContext.current
    // Starts as not connected until the LiveData delivers its first value, so the first frame can
    // show a disconnected state.
    val state = remember { mutableStateOf(CarConnection.CONNECTION_TYPE_NOT_CONNECTED) }
    DisposableEffect(Unit) {
        // Uses the application context, so the observer registered below is not tied to the
        // current activity.
        val type = CarConnection(context.applicationContext).type
        val observer = Observer<Int> { state.value = it }
        // observeForever has no lifecycle owner, so the onDispose removal is what detaches the
        // observer when the composable leaves the composition.
        type.observeForever(observer)
        onDispose { type.removeObserver(observer) }
    }
    // Only a projection connection counts; any other connection type counts as connected only
    // while TripRecorder.recordingTripId is non-null.
    return state.value == CarConnection.CONNECTION_TYPE_PROJECTION ||
        TripRecorder.recordingTripId != null
}

/**
 * Circular fuel gauge: a grey track arc with a colored arc over it covering the percentage, and
 * the number and a "Fuel" label centred on top.
 */
@Composable
private fun FuelRing(pct: Float?, color: Color, modifier: Modifier) {
    val track = MaterialTheme.colorScheme.surfaceVariant
    Box(modifier, contentAlignment = Alignment.Center) {
        Canvas(Modifier.matchParentSize()) {
            val stroke = 10.dp.toPx()
            val inset = stroke / 2
            // The arc's size is shrunk by one stroke width and offset by half of it, so the thick
            // stroke stays inside the canvas.
            val arcSize = Size(size.width - stroke, size.height - stroke)
            val topLeft = Offset(inset, inset)
            // gauge from 7:30 to 4:30 (270° sweep)
            drawArc(
                color = track, startAngle = 135f, sweepAngle = 270f, useCenter = false,
                topLeft = topLeft, size = arcSize, style = Stroke(stroke, cap = StrokeCap.Round),
            )
            // The colored arc is skipped at 0% or below. Values over 100 are clamped to a full
            // 270°; 50% sweeps 135°, from 135° round to 270°.
            if (pct != null && pct > 0) {
                val frac = (pct / 100f).coerceIn(0f, 1f)
                drawArc(
                    color = color, startAngle = 135f, sweepAngle = frac * 270f, useCenter = false,
                    topLeft = topLeft, size = arcSize, style = Stroke(stroke, cap = StrokeCap.Round),
                )
            }
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
            // The number is rounded for display; a missing reading shows a dash while the track
            // stays empty.
            val v = if (pct != null) "${Fmt.int(pct.toDouble())}%" else "—"
            Text(v, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
            Text("Fuel", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        }
    }
}

// --- 7-day distance chart ------------------------------------------------------

/** Last 7 days (today right) as a bar chart with totals. Days over 0 are tappable. */
@Composable
fun WeekCard(days: List<DaySummary>, onOpenDay: (LocalDate) -> Unit) {
    val cs = MaterialTheme.colorScheme
    val today = LocalDate.now()
    // Builds the window oldest first: index 0 is six days ago and index 6 is today, so today's bar
    // is drawn rightmost.
    val last7 = (6 downTo 0).map { today.minusDays(it.toLong()) }
    // Keyed by date; summaries outside the window are ignored, and if two share a date the later
    // one wins.
    val byDate = days.associateBy { it.date }
    // One entry per window day, null where no summary exists; totals below skip the nulls.
    val series = last7.map { byDate[it] }

    val totalKm = series.filterNotNull().sumOf { it.distanceM } / 1000.0
    val totalTrips = series.filterNotNull().sumOf { it.trips.size }
    val totalMoving = series.filterNotNull().sumOf { it.movingMs }
    val tank = DashState.tankLitres
    val totalLiters = series.filterNotNull().mapNotNull { it.fuelUsedL(tank) }.sum()
    // Only days for which kmPerL gives a value take part in the economy figure.
    val measured = series.filterNotNull().filter { it.kmPerL(tank) != null }
    val econ = if (measured.isNotEmpty()) {
        // Economy divides the distance of trips with a fuel reading by litres taken as tank ×
        // recordedFuelPct / 100 per day; a 50 L tank at 10% gives 5 L, and 60 km then gives 12
        // km/L.
        val km = measured.sumOf { s -> s.trips.filter { it.fuelUsedPct != null }.sumOf { it.distanceM } } / 1000.0
        val liters = measured.sumOf { s -> tank * ((s.recordedFuelPct ?: 0f) / 100.0) }
        // Zero litres yields no economy figure instead of dividing by zero.
        if (liters > 0) km / liters else null
    } else null
    // Kilometres per day in window order; days without a summary count as 0.
    val bars = last7.map { (byDate[it]?.distanceM ?: 0.0) / 1000.0 }
    // Falls back to 1.0 when every day is 0 km, so the division used for bar heights stays finite.
    val maxKm = bars.maxOrNull()?.takeIf { it > 0 } ?: 1.0

    SectionCard(title = "Last 7 days", icon = R.drawable.ic_ui_bars) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(Fmt.one(totalKm), style = MaterialTheme.typography.displaySmall, fontWeight = FontWeight.Bold)
            Text(" km", style = MaterialTheme.typography.titleLarge, color = cs.onSurfaceVariant,
                modifier = Modifier.padding(bottom = 6.dp))
            Spacer(Modifier.weight(1f))
            Column(horizontalAlignment = Alignment.End, modifier = Modifier.padding(bottom = 4.dp)) {
                Text(
                    "$totalTrips trip${if (totalTrips == 1) "" else "s"} · ${Fmt.duration(totalMoving)}",
                    style = MaterialTheme.typography.bodyMedium
                )
                val fuelParts = listOfNotNull(
                    if (totalLiters > 0) "${Fmt.one(totalLiters)} L" else null,
                    econ?.let { "${Fmt.one(it)} km/L" }
                )
                // The fuel line is hidden when there are no litres and no economy figure.
                if (fuelParts.isNotEmpty()) {
                    IconLeadText(
                        fuelParts.joinToString(" · "),
                        R.drawable.ic_ui_fuel_outline,
                        MaterialTheme.typography.bodyMedium, cs.onSurfaceVariant
                    )
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        Row(
            Modifier.fillMaxWidth().height(120.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            last7.forEachIndexed { i, date ->
                val km = bars[i]
                val isToday = date == today
                Column(
                    Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(8.dp))
                        .then(if (km > 0) Modifier.clickable { onOpenDay(date) } else Modifier),
                    verticalArrangement = Arrangement.Bottom,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    if (km > 0) {
                        // From 100 km up the label is a whole number; below that, a trailing ".0"
                        // is removed, so 12.0 km shows as "12" while 12.4 stays "12.4".
                        Text(
                            if (km >= 100) Fmt.int(km) else Fmt.one(km).removeSuffix(".0"),
                            style = MaterialTheme.typography.labelSmall,
                            color = cs.onSurfaceVariant,
                            maxLines = 1
                        )
                    }
                    Spacer(Modifier.height(3.dp))
                    // Heights scale against the busiest day: with maxKm 50, a 25 km day gets 6 +
                    // 35 = 41 dp and the busiest gets 76 dp; empty days get a 3 dp stub.
                    val barH = if (km > 0) (6 + 70 * (km / maxKm).toFloat()).dp else 3.dp
                    // Empty days use the neutral surface color, today uses full primary, and other
                    // days use primary at 55% alpha.
                    val color = when {
                        km <= 0 -> cs.surfaceVariant
                        isToday -> cs.primary
                        else -> cs.primary.copy(alpha = 0.55f)
                    }
                    Box(
                        Modifier.fillMaxWidth(0.7f).height(barH)
                            .clip(RoundedCornerShape(topStart = 6.dp, topEnd = 6.dp,
                                bottomStart = 2.dp, bottomEnd = 2.dp))
                            .background(color)
                    )
                    Spacer(Modifier.height(6.dp))
                    // Weekday name in the default locale, shortened to its first two characters.
                    Text(
                        date.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.getDefault()).take(2),
                        style = MaterialTheme.typography.labelSmall,
                        color = if (isToday) cs.primary else cs.onSurfaceVariant,
                        fontWeight = if (isToday) FontWeight.Bold else FontWeight.Normal,
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}

/**
 * Month label row, with distance and trip totals added on the right when summaries for that month
 * are passed in.
 */
@Composable
fun MonthHeader(m: YearMonth, days: List<DaySummary> = emptyList()) {
    val cs = MaterialTheme.colorScheme
    Row(
        Modifier.fillMaxWidth().padding(start = 4.dp, top = 12.dp, end = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Bottom,
    ) {
        // The letter spacing is the label style's own spacing times 1.5, to widen the uppercase
        // month name.
        Text(
            monthFmt.format(m).uppercase(),
            color = cs.onSurfaceVariant,
            letterSpacing = MaterialTheme.typography.labelLarge.letterSpacing * 1.5f,
            style = MaterialTheme.typography.labelLarge,
            modifier = Modifier.weight(1f),
        )
        // With the default empty list only the month name is shown.
        if (days.isNotEmpty()) {
            val trips = days.sumOf { it.trips.size }
            val km = days.sumOf { it.distanceM }
            Text(
                text = "${Fmt.km(km)} km · $trips trip${if (trips == 1) "" else "s"}",
                style = MaterialTheme.typography.labelMedium,
                color = cs.onSurfaceVariant,
            )
        }
    }
}

@Composable
fun RouteShape(trips: List<TripDb.Trip>, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // Cache key built from each trip's id and end time
    val key = trips.joinToString(",") { "${it.id}:${it.endMs}" }
    val shapeList = ShapeCache.map[key]
    // Computes the shape off the main thread only when it is not cached yet
    val shape = produceState<List<List<Pair<Double, Double>>>?>(initialValue = shapeList, key1 = key) {
        if (value == null) {
            val computed = withContext(Dispatchers.IO) { routeShapeOf(context, trips) }
            ShapeCache.map[key] = computed
            value = computed
        }
    }
    val lineColor = MaterialTheme.colorScheme.primary
    Canvas(
        modifier
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.07f)),
    ) {
        // Drawing reads the state inside the draw lambda, so a shape that arrives after the IO
        // work is drawn without the surrounding layout changing.
        routeShapeDraw(lineColor, shape, this)
    }
}

/**
 * Draws the route shape on the canvas: one polyline per section, all sections fitted together into
 * the canvas (with padding and a cos(midLat) longitude correction), plus a dot at the start.
 * A `null` shape draws nothing.
 */
private fun routeShapeDraw(
    color: Color,
    shape: State<List<List<Pair<Double, Double>>>?>,
    canvas: DrawScope
) {
    // One polyline per section; skip empty sections. Fit the bounds to ALL of them so a
    // multi-section shape is framed as a whole subject.
    val routes = shape.value?.filter { it.isNotEmpty() } ?: return
    // Bounds come from every point of every section, so separate sections share one scale and one
    // frame.
    val all = routes.flatten()
    if (all.isEmpty()) return
    val minLat = all.minOf { it.first }; val maxLat = all.maxOf { it.first }
    val minLon = all.minOf { it.second }; val maxLon = all.maxOf { it.second }
    val midLat = (minLat + maxLat) / 2
    // Example: at 60° latitude kLon is 0.5, so a 0.02° longitude span takes up as much width as a
    // 0.01° latitude span.
    val kLon = cos(Math.toRadians(midLat)) // equirectangular x-correction: 1° lon ≈ kLon·1° lat wide
    // Spans have a floor of 1e-5, so a single point or a straight north–south or east–west line
    // does not divide by zero.
    val lonSpanForAspect = max((maxLon - minLon) * kLon, 1e-5)
    val latSpanForAspect = max(maxLat - minLat, 1e-5)
    val pad = with(canvas) { 8.dp.toPx() }
    val areaW = canvas.size.width; val areaH = canvas.size.height
    // The smaller of the two scales fits both axes. With a 200 px square, 10 px padding, a width
    // span of 0.01 and a height span of 0.02, the scale is min(18000, 9000) = 9000.
    val scale = minOf((areaW - 2 * pad) / lonSpanForAspect, (areaH - 2 * pad) / latSpanForAspect)
    // Centres the drawing on the canvas: in that example offX = (200 − 90) / 2 = 55 and offY =
    // (200 − 180) / 2 = 10.
    val offX = (areaW - lonSpanForAspect * scale) / 2
    val offY = (areaH - latSpanForAspect * scale) / 2
    // Map a point onto the canvas, centred, with north up.
    fun pt(p: Pair<Double,Double>): Offset = Offset(
        (offX + (p.second - minLon) * kLon * scale).toFloat(),
        (offY + (maxLat - p.first) * scale).toFloat()
    )
    // Stroke each section independently (never bridge between sections).
    val shapeStroke = Stroke(width = with(canvas) { 2.2.dp.toPx() }, cap = StrokeCap.Round, join = StrokeJoin.Round)
    for (route in routes) {
        val path = Path()
        // The first point of each section starts a new subpath with moveTo; every later point is
        // joined with lineTo.
        route.forEachIndexed { i, p -> val o = pt(p); if (i == 0) path.moveTo(o.x, o.y) else path.lineTo(o.x, o.y) }
        canvas.drawPath(path, color, style = shapeStroke)
    }
    // Start dot at the first point of the first section.
    canvas.drawCircle(color, with(canvas) { 3.dp.toPx() }, pt(routes.first().first()))
}

/** Summary card for one day. */
@Composable
fun DayCard(s: DaySummary, onClick: () -> Unit) {
    val cs = MaterialTheme.colorScheme
    // Tank size is read once here and passed to fuelUsedL and kmPerL, so both figures use the same
    // capacity.
    val cap = DashState.tankLitres
    SectionCard(onClick = onClick) {
        // Distance + efficiency numbers on the left, the day's route shape on the right.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                val label = Fmt.dayLabel(Days.startMs(s.date))
                val dateString = s.date.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.getDefault()))
                // For today and yesterday the relative label gets the short date added; any other
                // label is shown alone.
                Text(if (label == "Today" || label == "Yesterday") "$label · $dateString" else label,
                    style = MaterialTheme.typography.labelLarge, color = cs.onSurfaceVariant)
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(Fmt.km(s.distanceM), style = MaterialTheme.typography.headlineMedium)
                    Text(" km", style = MaterialTheme.typography.titleMedium, color = cs.onSurfaceVariant,
                        modifier = Modifier.padding(bottom = 4.dp))
                }
                Text("${s.trips.size} trip${if (s.trips.size == 1) "" else "s"} · ${Fmt.duration(s.movingMs)} driving",
                    style = MaterialTheme.typography.bodyMedium)
                // Each figure is dropped from the chip row when its value is null.
                val fuel = s.fuelUsedL(cap)?.let { "${Fmt.one(it)} L" }
                val eff = s.kmPerL(cap)?.let { "${Fmt.one(it)} km/L" }
                // Zero refuels are left out; one gives "1 refuel" and more add an "s".
                val refuels = if (s.refuels > 0) "${s.refuels} refuel${if (s.refuels != 1) "s" else ""}" else null
                // Non-breaking spaces keep each figure together with its unit when the row wraps.
                val chips = listOfNotNull(fuel, eff, refuels).joinToString(" · ") { it.replace(' ', '\u00a0') }
                // The fuel icon only leads the row when a fuel-used figure exists.
                if (chips.isNotEmpty()) {
                    IconLeadText(
                        chips,
                        if (fuel != null) R.drawable.ic_ui_fuel_outline else null,
                        MaterialTheme.typography.bodyMedium,
                        cs.onSurfaceVariant,
                    )
                }
            }
            Spacer(Modifier.width(12.dp))
            // A 92 dp thumbnail of the day's trips, drawn by RouteShape and cached by the trips'
            // ids and end times.
            RouteShape(s.trips, Modifier.size(92.dp))
        }
    }
}
