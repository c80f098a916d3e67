package com.lanvevio.app.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color as AndroidColor
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.lanvevio.app.data.TripDb
import java.io.File
import kotlin.math.cos
import kotlin.math.sqrt
import org.osmdroid.config.Configuration
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.TilesOverlay

// Shared OpenStreetMap-based map views (osmdroid inside Compose).
//
//  - Tiles come from the MAPNIK source and are cached by osmdroid in a
//    directory under the app's cacheDir; the app identifies itself via the
//    User-Agent below.
//  - DARK THEME. The tiles are inverted to match the app via osmdroid's
//    INVERT_COLORS filter.
//  - Markers are numbered BADGES drawn at the device density; route segments
//    are colored by speed band.

// One-time osmdroid global config (user agent + a cache dir under cacheDir).
private var osmConfigured = false

private fun configureOsm(context: Context) {
    // The config is applied once per process. Overrides are set after load() so they take effect.
    if (osmConfigured) return
    val cfg = Configuration.getInstance()
    cfg.load(context, context.getSharedPreferences("osmdroid", Context.MODE_PRIVATE))
    // Identify the app in tile requests.
    cfg.userAgentValue = context.packageName
    val base = File(context.cacheDir, "osmdroid")
    cfg.osmdroidBasePath = base
    cfg.osmdroidTileCache = File(base, "tiles")

    osmConfigured = true
}

/** Drops inaccurate fixes (> 50 m) and points within ~5 m of the last kept one. */
fun routeFrom(samples: List<TripDb.Sample>): List<RoutePoint> {
    val out = ArrayList<RoutePoint>()
    var last: RoutePoint? = null
    for (s in samples) {
        val lat = s.lat ?: continue
        val lon = s.lon ?: continue
        // A fix with no accuracy counts as 0 and is kept.
        if ((s.acc ?: 0f) > 50f) continue
        // A missing speed becomes 0 km/h and is colored in that band.
        val p = RoutePoint(lat, lon, s.kmh ?: 0f)
        // Distance is measured against the last kept point, not the previous sample, so slow drift
        // still adds a point once it totals more than 5 m.
        if (last != null && approxMeters(last, p) <= 5.0) continue
        out.add(p)
        last = p
    }
    return out
}

private fun approxMeters(a: RoutePoint, b: RoutePoint): Double {
    // Flat-earth approximation using 111320 m per degree. Longitude is scaled by the cosine of a's
    // latitude. For example, 0.0001° of latitude is about 11.1 m.
    val x = (b.lon - a.lon) * 111320.0 * cos(Math.toRadians(a.lat))
    val y = (b.lat - a.lat) * 111320.0
    return sqrt(x * x + y * y)
}

/** Draws a single route, colored by speed band, on an OSM map without start badges. */
@Composable
fun RouteMap(points: List<RoutePoint>, modifier: Modifier = Modifier, heightDp: Int = 280) {
    MultiRouteMap(listOf(points), modifier, heightDp, false)
}

/** Small fixed-height map with a single labeled badge at the given place.
 *  Not interactive (no multi-touch gestures, not clickable). */
@Composable
fun SpotMap(
    lat: Double,
    lon: Double,
    modifier: Modifier = Modifier,
    heightDp: Int = 140,
    label: String = "P",
) {
    val ctx = LocalContext.current
    val markerColor = MaterialTheme.colorScheme.primary.toArgb()
    val isDark = isSystemInDarkTheme()

    // The map is remembered without keys. Position changes reach it only through update.
    val map = remember {
        configureOsm(ctx)
        MapView(ctx).apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(false)   // static preview, not panned here
            zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
            setTilesScaledToDpi(true)
            isClickable = false
        }
    }

    // The map's resume and pause follow this composable's lifetime. onDetach runs when it leaves
    // composition.
    DisposableEffect(Unit) {
        map.onResume()
        onDispose { map.onPause(); map.onDetach() }
    }

    AndroidView(
        modifier = modifier.fillMaxWidth().height(heightDp.dp),
        factory = { map },
        update = { mv ->
            mv.overlayManager.tilesOverlay.apply {
                setColorFilter(if (isDark) TilesOverlay.INVERT_COLORS else null)
            }
            mv.overlays.clear()

            val here = GeoPoint(lat, lon)
            val marker = Marker(mv).apply {
                position = here
                icon = numberIcon(ctx, label, markerColor)
                setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                setInfoWindow(null)  // no popup
            }
            mv.overlays.add(marker)

            mv.controller.setZoom(16.5)
            mv.controller.setCenter(here)
            mv.invalidate()
        }
    )
}

/** Numbered circle badge. */
private fun numberIcon(context: Context, n: Int, fillColor: Int): BitmapDrawable =
    numberIcon(context, n.toString(), fillColor)

/** Circle badge with a short text label, white ring around a filled disc. */
private fun numberIcon(context: Context, label: String, fillColor: Int): BitmapDrawable {
    val density = context.resources.displayMetrics.density
    // The badge is 26 dp. At density 3 that is 78 px, with cx = 39, a ring radius of 38 and a fill
    // radius of 30.
    val sizePx = (26 * density).toInt()
    val bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    val cx = sizePx / 2f

    // Soft white ring for contrast against any tile color.
    val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = AndroidColor.WHITE }
    canvas.drawCircle(cx, cx, cx - 1, ring)

    val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = fillColor }
    canvas.drawCircle(cx, cx, cx - 3 * density, fill)

    val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = AndroidColor.WHITE
        textSize = 12 * density
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }
    // ascent is negative, so this shifts the baseline down by half the glyph height and centers
    // the text vertically on cx.
    val baseline = cx - (textPaint.descent() + textPaint.ascent()) / 2
    canvas.drawText(label, cx, baseline, textPaint)

    return BitmapDrawable(context.resources, bmp)
}

/** Draws several routes at once, colored by speed band, optionally with a
 *  numbered badge (1, 2, ...) at each route's start. Routes with fewer than
 *  2 points are not drawn; the view zooms to fit all drawn points. */
@Composable
fun MultiRouteMap(
    routes: List<List<RoutePoint>>,
    modifier: Modifier = Modifier,
    heightDp: Int = 280,
    numbered: Boolean = true,
) {
    val ctx = LocalContext.current
    val markerColor = MaterialTheme.colorScheme.primary.toArgb()
    val isDark = isSystemInDarkTheme()

    val map = remember {
        configureOsm(ctx)
        MapView(ctx).apply {
            setTileSource(TileSourceFactory.MAPNIK)
            setMultiTouchControls(true)
            // Hide the zoom buttons; pinch zoom stays enabled.
            zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
            setTilesScaledToDpi(true)
            setMinZoomLevel(3.0)
        }
    }

    DisposableEffect(Unit) {
        map.onResume()
        onDispose { map.onPause(); map.onDetach() }
    }

    AndroidView(
        modifier = modifier.fillMaxWidth().height(heightDp.dp),
        factory = { map },
        update = { mv ->
            mv.overlayManager.tilesOverlay.apply {
                setColorFilter(if (isDark) TilesOverlay.INVERT_COLORS else null)
            }
            mv.overlays.clear()

            fun flush(run: List<GeoPoint>, band: Int) {
                // Runs closed by a band change hold at least two points. Only the final flush can
                // hold a single point, which is dropped here.
                if (run.size >= 2) {
                    val color = SpeedColors.bands[band].second.toArgb()
                    mv.overlays.add(Polyline(mv).apply {
                        setPoints(run)
                        outlinePaint.color = color
                        outlinePaint.strokeWidth = 10f
                        outlinePaint.strokeCap = Paint.Cap.ROUND
                        outlinePaint.strokeJoin = Paint.Join.ROUND
                        setGeodesic(false)
                    })
                }
            }

            val drawable = routes.filter { it.size >= 2 }
            for (route in drawable) {
                // Seeding the band from the first point means the first iteration never changes
                // band, so a run is never flushed empty.
                var band = SpeedColors.bandIndex(route.first().kmh)
                var run = ArrayList<GeoPoint>()
                for (p in route) {
                    val b = SpeedColors.bandIndex(p.kmh)
                    val gp = GeoPoint(p.lat, p.lon)
                    // A band change closes the run at the boundary point and starts the next run
                    // from that same point, so adjacent colored segments share a vertex and the
                    // line shows no gap.
                    if (b != band) { run.add(gp); flush(run, band); run = arrayListOf(gp); band = b }
                    else run.add(gp)
                }
                flush(run, band)
            }

            // Numbered badges at each route's start; skip entirely when
            // numbered=false (e.g. a single-route view, where "1" would be
            // noise) — just draw the lines with no badges.
            if (numbered) {
                // Numbering walks the unfiltered list, so a badge number always matches the
                // route's position in the input. Single-point routes still get a badge, and empty
                // routes use up a number without drawing one.
                routes.forEachIndexed { index, route ->
                    val start = route.firstOrNull() ?: return@forEachIndexed
                    mv.overlays.add(Marker(mv).apply {
                        position = GeoPoint(start.lat, start.lon)
                        icon = numberIcon(ctx, index + 1, markerColor)
                        setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                        setInfoWindow(null)
                        // Consume badge taps so no default marker action runs.
                        setOnMarkerClickListener { _, _ -> true }
                    })
                }
            }

            // Fit all drawn routes into view.
            val all = drawable.flatten()
            if (all.size >= 2) {
                // Every drawable route has at least 2 points, so this guard amounts to "at least
                // one route was drawn".
                val box = BoundingBox.fromGeoPoints(all.map { GeoPoint(it.lat, it.lon) })
                // The zoom is queued on the view and runs after this update returns. Any failure
                // there is swallowed. The box is enlarged by 1.25 for margin, with a 48 px border
                // on top.
                mv.post { runCatching { mv.zoomToBoundingBox(box.increaseByScale(1.25f), false, 48) } }
            }
            mv.invalidate()
        }
    )
}
