/*
 * Launches the app UI: initializes DashState and CarCatalog, starts a background thread that runs
 * Backup.autoBackupIfDue with the application context, then composes AppRoot.
 */
package com.lanvevio.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.lanvevio.app.data.Backup

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        DashState.init(this)
        CarCatalog.init(this)
        // Automatic backup, run off the main thread.
        Thread { Backup.autoBackupIfDue(applicationContext) }.start()
        // Runs after both init calls have returned, so AppRoot is composed only after that setup.
        setContent {
            AppRoot()
        }
    }
}
