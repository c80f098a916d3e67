package com.lanvevio.app

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.car.app.notification.CarAppExtender
import androidx.car.app.notification.CarNotificationManager
import androidx.car.app.notification.CarPendingIntent
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

/**
 * Foreground helper started when a real car connects. It keeps the app alive while driving,
 * posts the car notifications, and bridges an Android Auto disconnect: the trip is suspended,
 * and ended at the disconnect time unless the car reconnects within [WAIT_MS].
 */
class TripService : Service() {

    private val handler = Handler(Looper.getMainLooper())
    private var disconnectedAt = 0L

    private val endTrip = Runnable {
        waiting = false
        TripRecorder.end(disconnectedAt)
        stopSelf()
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val n = builder(this, "Recording this drive", null).setOngoing(true).build()
        if (Build.VERSION.SDK_INT >= 29) startForeground(ONGOING_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        else startForeground(ONGOING_ID, n)
        // A reconnect while waiting keeps the trip: TripRecorder.begin has already resumed it.
        handler.removeCallbacks(endTrip)
        waiting = false
        return START_NOT_STICKY
    }

    /** The car screen went away: keep the trip open for a while in case the car comes back. */
    fun onCarDisconnected() {
        TripRecorder.suspend()
        disconnectedAt = System.currentTimeMillis()
        waiting = true
        handler.removeCallbacks(endTrip)
        handler.postDelayed(endTrip, WAIT_MS)
    }

    override fun onDestroy() {
        handler.removeCallbacks(endTrip)
        waiting = false
        instance = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "drive"
        private const val ONGOING_ID = 1
        private const val REMINDER_ID = 5
        private const val WAIT_MS = 3 * 60_000L

        var instance: TripService? = null
            private set

        /** True while a disconnected trip waits for the car to come back. */
        @Volatile var waiting = false
            private set

        /** Starts the service; null when started, else the reason it could not be. */
        fun carConnected(c: Context): String? = runCatching {
            ContextCompat.startForegroundService(c, Intent(c, TripService::class.java))
        }.exceptionOrNull()?.let { it.message ?: it.javaClass.simpleName }

        /** A notification shown on the car screen; a tap opens the car app with [uri] as its data. */
        fun postCarNotification(c: Context, id: Int, text: String, uri: Uri?) {
            CarNotificationManager.from(c).notify(id, builder(c, text, uri))
        }

        fun postCarReminder(c: Context, text: String) = postCarNotification(c, REMINDER_ID, text, null)

        private fun builder(c: Context, text: String, uri: Uri?): NotificationCompat.Builder {
            val cm = CarNotificationManager.from(c)
            cm.createNotificationChannel(
                NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_HIGH)
                    .setName("Drive alerts").build())
            val open = Intent(Intent.ACTION_VIEW).setComponent(ComponentName(c, DashCarAppService::class.java)).setData(uri)
            val pi = CarPendingIntent.getCarApp(c, uri.hashCode(), open, 0)
            val title = c.getString(R.string.app_name)
            return NotificationCompat.Builder(c, CHANNEL)
                .setSmallIcon(R.drawable.ic_car_app)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pi)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .extend(CarAppExtender.Builder()
                    .setContentTitle(title)
                    .setContentText(text)
                    .setSmallIcon(R.drawable.ic_car_app)
                    .setContentIntent(pi)
                    .setImportance(NotificationManagerCompat.IMPORTANCE_HIGH)
                    .build())
        }
    }
}
