/*
 * Runs a manual backup on the IO dispatcher, using the shared busy text as a progress label and
 * the refresh counter to signal observers once it finishes.
 */
package com.lanvevio.app.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lanvevio.app.data.Backup

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Writes a backup to the chosen document and bumps the refresh counter.
internal class BackupNowJob(
    private val busy: MutableState<String?>,
    private val context: Context,
    private val uri: Uri,
    private val refresh: MutableIntState,
) {
    suspend operator fun invoke() {
        busy.value = "Backing up…"
        // runCatching turns any exception from writeTo into a failed Result, so busy is still
        // cleared, refresh is still bumped and the toast carries the exception's message.
        val backupResult =
            withContext(Dispatchers.IO) { runCatching { Backup.writeTo(context, uri) } }
        busy.value = null
        refresh.intValue = refresh.intValue + 1
        showToast(context, if (backupResult.isSuccess) "Backup saved" else "Backup failed: ${backupResult.exceptionOrNull()?.message}")
    }
}
