package com.lanvevio.app

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Handler
import android.os.Looper
import androidx.car.app.connection.CarConnection
import androidx.lifecycle.Observer

/**
 * Watches the Car Connection while the job runs. Once a projection connection appears,
 * posts the trip-start reminder unless a session is already active or the trip service
 * is waiting. Initialises CarCatalog itself before watching.
 */
class DriveStartJob : JobService() {
    private val handler = Handler(Looper.getMainLooper())
    private var connection: CarConnection? = null
    private var params: JobParameters? = null

    private val observer = Observer<Int> { type ->
        if (type == CarConnection.CONNECTION_TYPE_PROJECTION) {
            // Short delay before notifying.
            handler.postDelayed({ fire() }, 5_000)
            // Unhook at once so a later projection event cannot queue a second reminder.
            stopWatching()
        }
    }

    override fun onStartJob(p: JobParameters): Boolean {
        params = p
        CarCatalog.init(this)
        val c = CarConnection(this)
        // observeForever has no lifecycle to end it, so every exit path goes through stopWatching.
        c.type.observeForever(observer)
        connection = c
        // Give up after WAIT_MS so the job is not held indefinitely.
        handler.postDelayed({ done() }, WAIT_MS)
        // true keeps the job running until done() calls jobFinished.
        return true // async
    }

    private fun fire() {
        if (!DashState.sessionActive && !TripService.waiting) {
            TripService.postCarReminder(this, "Tap to start trip recording")
        }
        done()
    }

    private fun stopWatching() {
        connection?.type?.removeObserver(observer)
        connection = null
    }

    private fun done() {
        stopWatching()
        // Clears both the pending fire and the timeout, so whichever runs first cancels the other.
        handler.removeCallbacksAndMessages(null)
        params?.let { jobFinished(it, false) }
        params = null
    }

    override fun onStopJob(p: JobParameters): Boolean {
        stopWatching()
        handler.removeCallbacksAndMessages(null)
        params = null
        // false: the job is not rescheduled.
        return false
    }

    companion object { private const val WAIT_MS = 3 * 60_000L }
}
