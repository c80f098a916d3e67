package com.elvaria.app

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection

/**
 * Downloads from GitHub, optionally through mirror prefixes.
 *
 * With acceleration on (the default), the last prefix that worked is tried
 * first, then the other mirrors, then the direct address. With it off, only
 * the direct address is tried.
 */
object GithubFetch {
    private const val PREFS = "github_fetch"
    private const val ACCELERATE = "accelerate"
    // The prefix of the candidate that last succeeded; tried first next time.
    private const val LAST_PREFIX = "last_prefix"

    private val MIRRORS = listOf(
        "https://ghfast.top/",
        "https://gh-proxy.com/",
    )

    private val PROXIED_HOSTS = listOf(
        "https://github.com/",
        "https://api.github.com/",
        "https://raw.githubusercontent.com/",
        "https://objects.githubusercontent.com/",
    )

    /** True when mirrors are the first thing tried. Defaults to on. */
    fun accelerated(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(ACCELERATE, true)

    fun setAccelerated(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(ACCELERATE, enabled).apply()
    }

    /** Ordered addresses to try, the prefix ("" = direct) applied. */
    fun candidates(context: Context, url: String): List<String> {
        val last = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(LAST_PREFIX, "") ?: ""
        return candidatesFor(url, accelerated(context), last, MIRRORS)
    }

    /** Pure, no Android needed. URLs outside the GitHub hosts are returned
     *  untouched: no mirror serves them. */
    internal fun candidatesFor(
        url: String,
        accelerated: Boolean,
        last: String,
        mirrors: List<String> = MIRRORS,
    ): List<String> {
        // Non-GitHub URLs come back as-is, whether or not acceleration is on.
        if (PROXIED_HOSTS.none { url.startsWith(it) }) return listOf(url)
        // With acceleration off, only the direct address is tried.
        if (!accelerated) return listOf(url)
        val order = mutableListOf<String>()
        if (last.isNotEmpty()) order += last
        // The remaining mirrors follow; the direct address ("") comes last.
        order += mirrors.filter { it != last }
        order += ""
        // distinct drops any address produced twice, for example when mirrors repeats a prefix.
        return order.map { it + url }.distinct()
    }

    fun remember(context: Context, url: String, applied: String) {
        val prefix = if (applied == url) "" else applied.removeSuffix(url)
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(LAST_PREFIX, prefix).apply()
    }

    // Turns a full candidate URL into a human label for the diagnostics log.
    fun label(url: String): String = when {
        // Prefixes are matched literally here, so a mirror added to MIRRORS is labelled as direct
        // until listed.
        url.startsWith("https://ghfast.top/") -> "ghfast.top 加速"
        url.startsWith("https://gh-proxy.com/") -> "gh-proxy 加速"
        else -> "直连 GitHub"
    }

    /**
     * Runs block against each candidate until one succeeds, remembering the one
     * that did. Exceptions from every candidate are swallowed but logged; if all
     * fail, the last one is rethrown.
     */
    fun <T> withFallback(context: Context, url: String, block: (String) -> T): T {
        var last: Exception? = null
        for (candidate in candidates(context, url)) {
            try {
                val result = block(candidate)
                // The stored prefix only changes after block returns normally.
                remember(context, url, candidate)
                return result
            } catch (e: Exception) {
                val label = label(candidate)
                val msg = e.message ?: e.javaClass.simpleName
                Diagnostics.append(context, "更新下载：$label 失败（$msg）")
                last = e
            }
        }
        // candidatesFor never returns an empty list, so last is always set when the loop finishes.
        throw last ?: java.io.IOException("没有可用的下载地址")
    }

    /** Fetches a text response as a String, limited to [limit] bytes. */
    fun readText(context: Context, url: String, limit: Int): String {
        return withFallback(context, url) { candidate ->
            val conn = (NetworkStatus.openConnection(context, candidate) as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 15_000
                instanceFollowRedirects = true
                setRequestProperty("User-Agent", "ElvaRia/0.9.10")
            }
            try {
                val code = conn.responseCode
                // Any non-200 status becomes an IOException, which moves on to the next candidate.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw java.io.IOException("HTTP $code")
                }
                conn.inputStream.use { input ->
                    val buffer = ByteArrayOutputStream()
                    val chunk = ByteArray(8192)
                    var total = 0
                    var n = input.read(chunk)
                    while (n >= 0) {
                        total += n
                        // Checked before buffering, so at most limit bytes are held. A response of
                        // exactly limit bytes passes. With limit 10000, the second 8192-byte chunk
                        // throws.
                        if (total > limit) throw java.io.IOException("响应超出大小限制")
                        buffer.write(chunk, 0, n)
                        n = input.read(chunk)
                    }
                    buffer.toByteArray().toString(Charsets.UTF_8)
                }
            } finally {
                // Runs on HTTP-status and size-limit failures too.
                conn.disconnect()
            }
        }
    }
}
