/*
 * Saves a picked folder tree as the automatic-backup target, then runs a backup there on the IO
 * dispatcher, showing busy text meanwhile and bumping the refresh counter afterwards.
 */
package com.lanvevio.app.ui

import android.content.Context
import android.net.Uri

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.lanvevio.app.data.Backup

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class PickFolderJob(
    private val context: Context,
    private val tree: Uri,
    private val busy: MutableState<String?>,
    private val refresh: MutableIntState,
) {
    suspend operator fun invoke() {
        Backup.setAutoFolder(context, tree)
        // Kick off an immediate first backup.
        busy.value = "Backing up…"
        // Only the returned Boolean decides which toast appears; the refresh counter is bumped
        // whether or not the write succeeded.
        val ok = withContext(Dispatchers.IO) { Backup.autoBackupIfDue(context, true) }
        busy.value = null
        refresh.intValue = refresh.intValue + 1
        showToast(
            context,
            if (ok) "Automatic backups on · first backup saved"
            else "Couldn't write to that folder",
        )
    }
}
