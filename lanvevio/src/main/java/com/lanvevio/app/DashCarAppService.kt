package com.lanvevio.app

import android.content.Intent
import android.content.pm.ApplicationInfo

import androidx.car.app.CarAppService
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator

import androidx.car.app.ScreenManager

/** The Android Auto / Android Automotive OS entry point — hands the headunit the dashboard. */
class DashCarAppService : CarAppService() {

    override fun createHostValidator(): HostValidator {
        // Debuggable builds accept any host; other builds validate hosts against the allowlist.
        return if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) HostValidator.ALLOW_ALL_HOSTS_VALIDATOR
        else HostValidator.Builder(applicationContext)
            .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
            .build()
    }

    override fun onCreateSession(): Session = object : Session() {
        private var dash: DashScreen? = null

        override fun onCreateScreen(intent: Intent): androidx.car.app.Screen {
            // A fuel intent opens the dash with the fuel stations screen pushed over it.
            val carDash = DashScreen(carContext)
            // Kept so that onNewIntent can open the fuel screen on this dash later.
            dash = carDash
            // Without the fuel URI, the dash is the only screen on the stack.
            if (intent.data != DriveAlerts.FUEL_URI) return carDash
            // The dash is pushed first so it sits under the returned fuel screen, and going back
            // from fuel lands on the dash.
            carContext.getCarService(ScreenManager::class.java).push(carDash)
            return FuelStationsScreen(carContext, carDash.surfaceIfUsed)
        }

        // A fuel intent for an existing session opens the fuel stations unless they are already on top.
        override fun onNewIntent(intent: Intent) {
            // The top check stops a second fuel screen from stacking on one already shown.
            if (intent.data == DriveAlerts.FUEL_URI &&
                carContext.getCarService(ScreenManager::class.java).top !is FuelStationsScreen) {
                dash?.openFuel()
            }
        }
    }
}
