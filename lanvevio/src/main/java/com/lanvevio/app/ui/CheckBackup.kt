package com.lanvevio.app.ui

import android.content.Context
import android.net.Uri

import com.lanvevio.app.data.Backup

// Validates the picked backup file, wrapping any failure in the result.
internal class CheckBackup(
    private val context: Context,
    private val uri: Uri,
) {
    /**
     * Runs on the caller's dispatcher, with no switch to IO here.
     */
    suspend operator fun invoke(): Result<Backup.Checked> = runCatching { Backup.check(context, uri) }
}
