/*
 * Shows a car-app list of nearby fuel stations, each with a rounded distance, a compass direction
 * and an "ahead" flag, topped by a fixed Google Maps search row. onCreate takes one snapshot of
 * position and heading from DashState, then uses a cached result or starts FuelStations.find,
 * whose callback stores stations or an error and calls invalidate so the host asks onGetTemplate
 * again. onGetTemplate reads only the private fields, so their state decides whether the loading,
 * result, or error row appears. Start and stop drive the optional DashSurface, and with a surface
 * the list is wrapped in a map template.
 */
package com.lanvevio.app

import android.content.Intent
import android.net.Uri
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.MapWithContentTemplate
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Nearby petrol pumps, sorted by distance. Tapping one sends a navigation
 * intent for its coordinates.
 */
class FuelStationsScreen(
    carContext: CarContext,
    private val surface: DashSurface?,
) : Screen(carContext), DefaultLifecycleObserver {

    /**
     * origin and heading are fixed in onCreate, so distances and the "ahead" flag are not updated
     * as the car moves.
     */
    private var origin: DashState.Pos? = null
    private var heading: Float? = null
    private var stations: List<FuelStations.Station>? = null
    private var loading = false
    private var error: String? = null

    init {
        lifecycle.addObserver(this)
    }

    override fun onCreate(owner: LifecycleOwner) {
        val pos = DashState.position()
        if (pos == null) {
            // origin stays null here, so onGetTemplate reaches its else branch and shows this
            // message.
            error = "Waiting for a GPS position…"
            invalidate()
            return
        }
        origin = pos
        heading = DashState.headingDeg

        // Reuse a cached result for this position if there is one.
        FuelStations.cached(pos.lat, pos.lon)?.let { cached ->
            stations = cached
            invalidate()
            return
        }

        // Set before find so that, while stations is still null, onGetTemplate shows the lookup
        // row instead of the error row.
        loading = true
        FuelStations.find(pos.lat, pos.lon) { result ->
            loading = false
            // On failure stations keeps its earlier value, null on this path, so the error text is
            // what gets shown.
            result.onSuccess { stations = it; error = null }
                .onFailure {
                    // The Google Maps search row stays available as a fallback.
                    error = "OpenStreetMap didn't answer · use Google Maps above"
                }
            invalidate()
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        surface?.underPanel = false
        surface?.start()
    }

    override fun onStop(owner: LifecycleOwner) {
        surface?.stop()
    }

    override fun onGetTemplate(): Template {
        val list = ItemList.Builder()

        // Google Maps' own nearby search, independent of the OpenStreetMap list.
        list.addItem(
            Row.Builder()
                .setTitle("Search petrol pumps in Google Maps")
                .addText("Opens Google Maps' own list")
                .setOnClickListener {
                    startNav(Uri.parse("geo:0,0?q=" + Uri.encode("petrol pump")))
                }
                .build()
        )

        val results = stations
        val pos = origin
        // Branches are tried in order; with no results, no load running and no error, the row
        // reads "No station data".
        when {
            results == null && loading ->
                list.addItem(
                    Row.Builder()
                        .setTitle("Looking up stations…")
                        .addText("OpenStreetMap can take up to a minute")
                        .build()
                )
            results != null && pos != null -> {
                if (results.isEmpty()) {
                    list.addItem(Row.Builder().setTitle("No stations in OpenStreetMap within 15 km").build())
                } else {
                    // With no heading, no station is marked ahead.
                    val h = heading
                    // Rows are sorted nearest first and cut to 12; distances under 1 km round to
                    // 10 m (437.4 → 440 m), others show one decimal (1234 → 1.2 km).
                    results
                        .map { st ->
                            Triple(
                                st,
                                FuelStations.distanceM(pos.lat, pos.lon, st.lat, st.lon),
                                // "Ahead" means within 60° either side of the current heading.
                                h != null && abs((FuelStations.bearingDeg(pos.lat, pos.lon, st.lat, st.lon) - h + 540) % 360 - 180) <= 60
                            )
                        }
                        .sortedBy { it.second }
                        .take(12)
                        .forEach { (st, dist, ahead) ->
                            val dStr = if (dist < 1000) "${((dist / 10).roundToInt() * 10)} m"
                                       else String.format(Locale.US, "%.1f km", dist / 1000)
                            // Bearing is computed again here, separately from the ahead test
                            // above.
                            val dir = compass(FuelStations.bearingDeg(pos.lat, pos.lon, st.lat, st.lon))
                            list.addItem(
                                Row.Builder()
                                    .setTitle(st.name)
                                    .addText("$dStr $dir" + if (ahead) " · ahead" else "")
                                    .setOnClickListener { navigate(st) }
                                    .build()
                            )
                        }
                }
            }
            else -> list.addItem(Row.Builder().setTitle(error ?: "No station data").build())
        }

        val tmpl = ListTemplate.Builder()
            .setTitle("Fuel nearby")
            .setHeaderAction(Action.BACK)
            .setSingleList(list.build())

        // With a surface the map keeps drawing behind the list; otherwise the plain list template
        // is returned.
        return if (surface != null) {
            MapWithContentTemplate.Builder().setContentTemplate(tmpl.build()).build()
        } else tmpl.build()
    }

    /**
     * The 22.5 offset centres each 45° sector on its label: 350° gives 8 % 8 = 0, "N"; 100° gives
     * index 2, "E".
     */
    private fun compass(deg: Double): String =
        arrayOf("N", "NE", "E", "SE", "S", "SW", "W", "NW")[((deg + 22.5) / 45).toInt() % 8]

    private fun navigate(st: FuelStations.Station) {
        // Locale.US keeps a dot as decimal separator, and the coordinates fill both the geo point
        // and the query.
        val uri = Uri.parse(String.format(Locale.US, "geo:%.6f,%.6f?q=%.6f,%.6f",
            st.lat, st.lon, st.lat, st.lon))
        startNav(uri)
    }

    // Sends a NAVIGATE intent; failures are only logged.
    private fun startNav(uri: Uri) {
        runCatching {
            carContext.startCarApp(Intent(CarContext.ACTION_NAVIGATE, uri))
        }.onFailure { DriveLog.event("Navigate failed: $it") }
    }
}
