/*
 * Builds the headunit Trips list from a trip meter row, a G-force peaks row, up to RECENT stored
 * trips and a row that pushes a reset confirmation screen. Recent trips load once in onCreate on a
 * shared single background thread. They return through a main-looper handler that stores them and
 * calls invalidate, so onGetTemplate rebuilds with them. The optional DashSurface is started in
 * onStart and stopped in onStop.
 */
package com.lanvevio.app

import android.os.Handler
import android.os.Looper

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

import com.lanvevio.app.data.TripDb

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.Executors

/**
 * The Trips area on the headunit: the trip meter, G-force peaks, recent saved trips, and resetting the trip meter.
 */
class CarTripsScreen(carContext: CarContext, private val surface: DashSurface?) : Screen(carContext), DefaultLifecycleObserver {

    /**
     * Stays null until the background load posts back, and while null no trip rows are listed.
     */
    private var recent: List<TripDb.Trip>? = null

    init {
        lifecycle.addObserver(this)
    }

    override fun onCreate(owner: LifecycleOwner) {
        // Off the main thread — a slow storage read must never stall the car screens.
        io.execute {
            // Any failed read becomes an empty list, so the screen still renders with no trip
            // rows.
            val loadedRecent = runCatching { TripDb.get(carContext).trips().take(RECENT) }.getOrElse { emptyList() }
            main.post {
                recent = loadedRecent
                invalidate()
            }
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        surface?.underPanel = false
        surface?.start()
        // Rebuilding on every start refreshes the meter and peak text, which are read only when
        // the template is built.
        invalidate()
    }

    override fun onStop(owner: LifecycleOwner) {
        surface?.stop()
    }

    override fun onGetTemplate(): Template {
        val trips = ItemList.Builder()

        // Trip meter.
        trips.addItem(
            Row.Builder().setTitle("Trip meter")
                .addText(DashState.tripStatsText())
                .addText(DashState.tripText())
                .build()
        )

        // G-force peaks.
        trips.addItem(
            Row.Builder().setTitle("G-force peaks")
                .addText(GMeter.detailText())
                .build()
        )

        // Locale.US keeps a decimal point, so a distanceM of 12345 shows as "12.3 km".
        recent?.forEach { t ->
            trips.addItem(
                Row.Builder().setTitle(dayTime(t.startMs))
                    .addText("%.1f km \u00b7 %s \u00b7 avg %d km/h".format(Locale.US, t.distanceM / 1000, duration(t.movingMs), t.avgMovingKmh.toInt()))
                    .build()
            )
        }

        trips.addItem(
            Row.Builder().setTitle("Reset trip meter\u2026")
                .addText("Clears distance, time, top speed and G-force peaks")
                .setOnClickListener { screenManager.push(ConfirmResetScreen(carContext, surface)) }
                .build()
        )

        val tripList = ListTemplate.Builder().setTitle("Trips").setHeaderAction(Action.BACK)
            .setSingleList(trips.build()).build()
        // With a surface the list is wrapped in a map template; without one the plain list is
        // returned.
        return if (surface != null) MapWithContentTemplate.Builder().setContentTemplate(tripList).build() else tripList
    }

    private fun dayTime(ms: Long) = SimpleDateFormat("EEE d MMM · HH:mm", Locale.getDefault()).format(Date(ms))

    private fun duration(ms: Long): String {
        // Whole minutes only: 5,400,000 ms gives 90 min and "1h 30m", while 2,700,000 ms gives
        // "45m".
        val min = ms / 60_000
        return if (min >= 60) "${min / 60}h ${min % 60}m" else "${min}m"
    }

    companion object {
        private const val RECENT = 4
        // Shared across screen instances.
        private val io = Executors.newSingleThreadExecutor()
        private val main = Handler(Looper.getMainLooper())
    }
}
