package com.elvaria.app

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.FileProvider
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Persistent diagnostic log — a rotating file the user can export and share.
 */
object Diagnostics {
    private const val FILE = "diagnostics.log"
    private const val PREFS = "diagnostics"
    private const val CLEARED_AT = "cleared_at"
    private const val LIMIT = 512 * 1024   // rotate past 512 KiB

    /**
     * Only formatted inside lock, because SimpleDateFormat is not thread-safe.
     */
    private val stamp = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)
    private val iso = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
    private val lock = Any()

    private fun file(context: Context): File = File(context.filesDir, FILE)

    /** Never throws — logging must not be able to crash the caller. */
    fun append(context: Context, message: String) {
        // Blank messages are dropped, so no timestamp appears without text.
        if (message.isBlank()) return
        synchronized(lock) {
            try {
                val f = file(context)
                // Size is checked before writing, so the current file can pass LIMIT by one
                // message. With one kept generation, the two files together hold roughly 1 MiB at
                // most.
                if (f.length() > LIMIT) {
                    // Rotate: keep the previous generation, start fresh
                    val old = File(context.filesDir, "$FILE.1")
                    // The old generation is deleted first because renameTo is not guaranteed to
                    // replace an existing file. If the rename fails, appending continues on the
                    // same file.
                    old.delete()
                    f.renameTo(old)
                }
                f.appendText("[${stamp.format(Date())}] $message\n")
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Delete both log generations and the exported reports, and record when
     * that happened so a later export can say so.
     */
    fun clear(context: Context) {
        synchronized(lock) {
            file(context).delete()
            File(context.filesDir, "$FILE.1").delete()
            // listFiles() is null when the directory does not exist yet, which makes this a no-op.
            File(context.cacheDir, "logs").listFiles()?.forEach { it.delete() }
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putLong(CLEARED_AT, System.currentTimeMillis()).apply()
        }
    }

    /**
     * 0 means never cleared. export only prints the cleared line when this is above 0.
     */
    fun clearedAt(context: Context): Long =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(CLEARED_AT, 0)

    /**
     * Assemble a shareable report: device info -> live state snapshot -> the
     * log itself (previous generation first, so the file reads chronologically).
     * Returns the file to hand to an ACTION_SEND.
     */
    fun export(context: Context, state: () -> String): File {
        val dir = File(context.cacheDir, "logs").apply { mkdirs() }
        val name = "elvaria-${
            SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
        }.txt"
        val out = File(dir, name)
        out.bufferedWriter().use { w ->
            w.appendLine("ElvaRia 诊断日志")
            w.appendLine("导出时间: ${iso.format(Date())}")
            w.appendLine("应用: ElvaRia 0.9.10 (76)")
            w.appendLine("设备: ${Build.MANUFACTURER} ${Build.MODEL} / Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            w.appendLine("系统品牌: ${Build.BRAND} / 指纹: ${Build.FINGERPRINT}")
            // The appendLine after this ends the state text even when it has no trailing newline.
            w.append(state())
            val cleared = clearedAt(context)
            w.appendLine()
            w.appendLine("---- 日志 ----")
            if (cleared > 0) w.appendLine("（上次清空于 ${iso.format(Date(cleared))}，以下应为该时间之后的记录）")
            listOf("$FILE.1" to "更早的日志（滚动保留）", FILE to "当前日志").forEach { (fileName, label) ->
                val f = File(context.filesDir, fileName)
                if (f.isFile) {
                    // Integer division: a file under 1024 bytes shows as 0 KiB.
                    w.appendLine("# $label · $fileName（${f.length() / 1024} KiB）")
                    f.forEachLine { line -> w.appendLine(line) }
                }
            }
        }
        return out
    }

    fun share(context: Context, file: File) {
        // Throws IllegalArgumentException if the file lies outside the provider's configured
        // paths.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, "ElvaRia 诊断日志")
            // Read-grant flags act on URIs in clipData, so the stream URI is also placed there for
            // the receiving app.
            clipData = ClipData.newRawUri("diagnostics", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // NEW_TASK lets this start from a non-Activity context.
        context.startActivity(
            Intent.createChooser(intent, "导出日志").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}
