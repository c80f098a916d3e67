/*
 * Downloads an update APK into the cache, checks it and hands it to the system installer. download
 * reuses a cached file whose length and SHA-256 already match the manifest entry; otherwise it
 * tries each candidate URL through fetch until one writes the file. It then rejects the file if
 * the size is wrong, if the sha256 differs, or if its signer set differs from the installed app's,
 * deleting the file on each rejection. lastSource keeps the label of the last candidate that
 * succeeded. install opens the file through a FileProvider URI, and canInstall and
 * requestInstallPermission cover the unknown-sources permission.
 */
package com.elvaria.app

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 下载并校验更新 APK，再交给系统安装器。
 *
 * 下载后依次校验：
 *  1. 文件大小与清单一致
 *  2. sha256 与清单一致
 *  3. APK 签名与已安装版本一致
 */
object UpdateInstaller {
    /** 最近一次成功下载的来源。 */
    @Volatile var lastSource: String = ""
        private set

    suspend fun download(
        context: Context,
        update: AndroidUpdates.Update,
        onProgress: (Int) -> Unit,
    ): File = withContext(Dispatchers.IO) {
        val dir = File(context.cacheDir, "updates").also { it.mkdirs() }
        val target = File(dir, "ElvaRia-${update.version}.apk")
        // 上次下载完但没装的 apk，不必再拉一遍
        if (target.isFile && target.length() == update.size && sha256(target) == update.sha256) {
            // Nothing is downloaded here, so progress jumps straight to 100.
            onProgress(100); return@withContext target
        }
        // 依次尝试各个下载地址，第一个成功的即停止
        var lastError: Exception? = null
        for (candidate in GithubFetch.candidates(context, update.download)) {
            try {
                fetch(context, candidate, target, update.size, onProgress)
                lastSource = GithubFetch.label(candidate)
                // Only a candidate that completed without throwing is stored. A failed one has its
                // partial file deleted, so the next candidate starts from an empty target.
                GithubFetch.remember(context, update.download, candidate)
                break
            } catch (e: Exception) {
                lastError = e
                target.delete()
                Diagnostics.append(context, "更新 APK：${GithubFetch.label(candidate)} 失败（${e.message ?: e.javaClass.simpleName}）")
            }
        }
        // If no candidate left a file, this rethrows the last candidate's error, or a generic
        // IOException when the candidate list was empty.
        if (!target.isFile) throw (lastError ?: java.io.IOException("下载失败"))

        // The length is checked before hashing, so a truncated file is rejected without reading it
        // all.
        if (target.length() != update.size) {
            val got = target.length(); target.delete(); throw java.io.IOException("下载不完整：$got / ${update.size} 字节")
        }
        // ---- 校验：sha256 与清单一致、签名与已安装版本一致 ----
        if (!sha256(target).equals(update.sha256, ignoreCase = true)) {
            target.delete(); throw java.io.IOException("校验失败：sha256 与清单不一致（下载被截断或被篡改）")
        }
        // A file can only get here after it has passed both the size check and the hash check.
        if (!signedByUs(context, target)) {
            target.delete(); throw java.io.IOException("校验失败：APK 签名与已安装版本不一致，已拒绝安装")
        }
        onProgress(100)
        target
    }

    private fun fetch(context: Context, url: String, target: File, expectedSize: Long, onProgress: (Int) -> Unit) {
        val conn = NetworkStatus.openConnection(context, url) as HttpsURLConnection
        conn.connectTimeout = 12_000
        conn.readTimeout = 20_000
        conn.instanceFollowRedirects = true
        conn.setRequestProperty("User-Agent", "ElvaRia/0.9.10")
        try {
            conn.connect()
            val code = conn.responseCode
            if (code != HttpURLConnection.HTTP_OK) throw java.io.IOException("HTTP $code")
            // The server reports -1 when it sends no Content-Length, and the manifest size is used
            // instead.
            val total = conn.contentLengthLong.takeIf { it > 0 } ?: expectedSize
            conn.inputStream.use { input ->
                target.outputStream().use { output ->
                    val buf = ByteArray(64 * 1024)
                    var read = 0L
                    var lastPct = -1
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        output.write(buf, 0, n)
                        read += n
                        // For example, with total 10_000_000 and read 2_500_000 the value is 25.
                        // coerceAtLeast(1) prevents division by zero when both lengths are 0, and
                        // coerceIn caps the value at 100 when more bytes arrive than expected.
                        val pct = (read * 100 / total.coerceAtLeast(1)).toInt().coerceIn(0, 100)
                        // The callback fires only when the percentage changes, so it is called at
                        // most 101 times.
                        if (pct != lastPct) { lastPct = pct; onProgress(pct) }
                    }
                }
            }
        } finally { conn.disconnect() }
    }

    /** 与当前安装的 APK 证书集合完全相等才放行。 */
    fun signedByUs(context: Context, file: File): Boolean = runCatching {
        val pm = context.packageManager
        val downloaded = @Suppress("DEPRECATION")
        pm.getPackageArchiveInfo(file.absolutePath, PackageManager.GET_SIGNATURES)
        // Archive info is null when the file does not parse as an APK. A different package name is
        // rejected before any certificates are compared.
        if (downloaded == null || downloaded.packageName != context.packageName) return@runCatching false
        val current = @Suppress("DEPRECATION")
        pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
        // Certificates are compared as sets of their hex strings, so their order does not matter
        // and duplicates collapse.
        fun Array<Signature>?.set() = this?.map { it.toCharsString() }?.toSet().orEmpty()
        val currentSigs = @Suppress("DEPRECATION") current.signatures.set()
        val downloadedSigs = @Suppress("DEPRECATION") downloaded.signatures.set()
        // Requiring a non-empty set keeps two empty sets from matching. Any exception turns into
        // false through getOrDefault.
        currentSigs.isNotEmpty() && currentSigs == downloadedSigs
    }.getOrDefault(false)

    fun canInstall(context: Context): Boolean = context.packageManager.canRequestPackageInstalls()

    /** 跳到"安装未知应用"授权页，失败就退回系统设置首页。 */
    fun requestInstallPermission(context: Context) {
        val specific = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // If the per-app permission screen cannot be opened, the general settings screen is tried,
        // and a second failure is swallowed.
        runCatching { context.startActivity(specific) }.onFailure {
            runCatching { context.startActivity(Intent(Settings.ACTION_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
        }
    }

    /** 调起安装器。失败抛异常，由调用方处理。 */
    fun install(context: Context, file: File) {
        // getUriForFile throws if this authority or the file's directory is not configured for the
        // provider.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        // The read grant lets the installer open the content URI, and NEW_TASK allows starting the
        // activity from a non-Activity context.
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(intent)
    }

    /**
     * This must build the same directory and name as download, or it points at a file that
     * download never wrote.
     */
    fun cachedFile(context: Context, update: AndroidUpdates.Update): File =
        File(File(context.cacheDir, "updates"), "ElvaRia-${update.version}.apk")

    private fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { ins ->
            val buf = ByteArray(64 * 1024)
            while (true) { val n = ins.read(buf); if (n < 0) break; md.update(buf, 0, n) }
        }
        // Each byte becomes two lowercase hex digits, for example 0x0a becomes "0a", giving 64
        // characters in all.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
