/*
 * Asks for confirmation before the trip meter is cleared, showing the current trip distance in the
 * message. Cancel pops back with nothing changed, while Reset clears the trip through DashState,
 * logs it and then pops. While this screen is started it runs the dashboard surface, if one was
 * given.
 */
package com.lanvevio.app

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.MapWithContentTemplate
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import java.util.Locale

/** Confirm before clearing the trip meter. */
class ConfirmResetScreen(carContext: CarContext, private val surface: DashSurface?) : Screen(carContext), DefaultLifecycleObserver {

    init {
        // Registered in init so that onStart and onStop below receive this screen's lifecycle
        // events.
        lifecycle.addObserver(this)
    }

    override fun onStart(owner: LifecycleOwner) {
        // Set false before start(), in the same order CarTripsScreen uses.
        surface?.underPanel = false
        surface?.start()
    }

    override fun onStop(owner: LifecycleOwner) {
        // Pairs each start() in onStart with a stop() when this screen stops.
        surface?.stop()
    }

    override fun onGetTemplate(): Template {
        // tripMeters is in metres, so 2500 shows as "2.5 km". Locale.US keeps the decimal point a
        // dot.
        val message = MessageTemplate.Builder(
            "Clears the trip meter (%.1f km), moving time, top speed, G-force peaks and the fuel-economy baseline. Your recorded drives are kept.".format(
                Locale.US, DashState.tripMeters / 1000.0
            )
        )
            .setTitle("Reset trip meter?")
            .setHeaderAction(Action.BACK)
            .addAction(Action.Builder().setTitle("Cancel").setOnClickListener { screenManager.pop() }.build())
            .addAction(
                Action.Builder().setTitle("Reset").setFlags(Action.FLAG_PRIMARY).setOnClickListener {
                    // The reset runs before the pop, so the trips screen redraws with cleared
                    // values when it starts again.
                    DashState.resetTrip()
                    DriveLog.event("Trip reset from car screen")
                    // Pops back to the screen below. CarTripsScreen redraws on start, so it shows
                    // the cleared meter.
                    screenManager.pop()
                }.build()
            )
            .build()
        // With a surface, the message goes in the map template so the dashboard drawing stays
        // behind it.
        return if (surface != null) MapWithContentTemplate.Builder().setContentTemplate(message).build() else message
    }
}
