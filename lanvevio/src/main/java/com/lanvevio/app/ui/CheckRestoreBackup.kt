/*
 * Checks a chosen backup on the IO dispatcher behind a busy message, then sets the restore
 * candidate or shows the error in a toast.
 */
package com.lanvevio.app.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.lanvevio.app.data.Backup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Checks a picked backup and offers it as the restore candidate. */
internal suspend fun checkRestoreBackup(
    busy: MutableState<String?>,
    context: Context,
    uri: Uri,
    restoreCandidate: MutableState<Backup.Checked?>,
) {
    busy.value = "Checking backup…"
    val r = withContext(Dispatchers.IO) { CheckBackup(context, uri)() }
    // Cleared before either outcome is handled, so both paths end the busy state.
    busy.value = null
    r.onSuccess { restoreCandidate.value = it }
        .onFailure { showToast(context, it.message ?: "Not a valid backup") }
}
