package com.lanvevio.app.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Process

import androidx.compose.runtime.MutableState

import com.lanvevio.app.MainActivity
import com.lanvevio.app.data.Backup

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Applies a checked backup on the IO dispatcher, then restarts the app on success.
internal class RestoreBackupJob(
    private val context: Context,
    private val busy: MutableState<String?>,
    private val checked: Backup.Checked,
) {
    suspend operator fun invoke() {
        busy.value = "Restoring…"
        val restoreResult =
            withContext(Dispatchers.IO) { runCatching { Backup.apply(context, checked) } }
        // Cleared before restarting or toasting, so the busy message never outlives the attempt.
        busy.value = null
        // The app restarts only when apply completed without throwing.
        if (restoreResult.isSuccess) {
            restartApp(context)
        } else {
            showToast(context, "Restore failed: ${restoreResult.exceptionOrNull()?.message}")
        }
    }
}

/**
 * Starts the app again in a fresh task and ends this process, so every singleton (DashState,
 * CarCatalog, GMeter, TripDb) loads the restored database and settings.
 */
internal fun restartApp(context: Context) {
    val start = Intent.makeRestartActivityTask(ComponentName(context, MainActivity::class.java))
    context.startActivity(start)
    Process.killProcess(Process.myPid())
}
