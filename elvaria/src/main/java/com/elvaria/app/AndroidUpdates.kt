/*
 * Decides when to look for a newer Android build, fetches the latest release from the repository
 * API and validates its update manifest and APK asset before returning an Update. inspect runs
 * candidate, which filters the release, then metadata, which downloads and cross-checks the
 * manifest. metadata throws on inconsistent data instead of returning null. The check schedule and
 * the dismissed build share one preferences file.
 */
package com.elvaria.app

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object AndroidUpdates {
    data class Release(val tag: String, val name: String, val notes: String) {
        val url: String
            get() = "${Brand.REPO}/releases/tag/$tag"
    }

    data class Update(
        val release: Release,
        val version: String,
        val build: Int,
        val minSdk: Int,
        val notes: String,
        val download: String,
        val sha256: String,
        val size: Long
    )

    const val REPO = Brand.REPO
    private const val API = Brand.API
    private const val MANIFEST = "update.json"
    /**
     * Delays in milliseconds: one day after a successful check, 15 minutes after a failed one.
     */
    private const val DAY = 86_400_000L
    private const val RETRY = 15 * 60_000L
    private const val IGNORED_BUILD = "ignored_build"
    private val safeTag = Regex("""v[0-9]+(?:\.[0-9]+){1,2}""")
    private val safeApk = Regex("""[a-zA-Z0-9._-]+\.apk""")
    private val digest = Regex("""[a-fA-F0-9]{64}""")

    fun isDue(context: Context): Boolean {
        val next = context.getSharedPreferences("android_updates", Context.MODE_PRIVATE).getLong("next_check", 0)
        val now = System.currentTimeMillis()
        // markChecked never stores more than a day ahead, so a larger gap means the clock moved
        // back, and checking then avoids a long stall. The default 0 makes the first call true.
        return next <= now || next - now > DAY
    }

    fun markChecked(context: Context, success: Boolean) {
        context.getSharedPreferences("android_updates", Context.MODE_PRIVATE).edit()
            .putLong("next_check", System.currentTimeMillis() + if (success) DAY else RETRY).apply()
    }

    fun ignore(context: Context, update: Update) {
        context.getSharedPreferences("android_updates", Context.MODE_PRIVATE).edit()
            .putInt(IGNORED_BUILD, update.build).apply()
    }

    /**
     * Only one build is remembered, and ignoring another replaces it. The default 0 never matches,
     * since metadata rejects builds at or below zero.
     */
    fun isIgnored(context: Context, update: Update): Boolean =
        context.getSharedPreferences("android_updates", Context.MODE_PRIVATE).getInt(IGNORED_BUILD, 0) == update.build

    suspend fun inspect(context: Context): Update? = withContext(Dispatchers.IO) {
        val release = JSONObject(GithubFetch.readText(context, "$API/latest", 1_024 * 1_024))
        candidate(release)?.let { metadata(context, it) }
    }

    internal data class Candidate(val release: Release, val assets: JSONArray)

    internal fun candidate(release: JSONObject): Candidate? {
        val tag = release.getString("tag_name")
        /**
         * Drafts, prereleases and tags other than v followed by two or three dot-separated
         * numbers, such as v1.2 or v1.2.3, are skipped without error.
         */
        if (release.optBoolean("draft") || release.optBoolean("prerelease") ||
            !safeTag.matches(tag)
        ) return null
        val assets = release.optJSONArray("assets") ?: return null
        /**
         * A release counts as a candidate only when it carries exactly one update manifest asset.
         */
        asset(assets, MANIFEST) ?: return null
        return Candidate(
            Release(tag, release.optString("name", tag), release.optString("body")),
            assets
        )
    }

    internal fun metadata(
        context: Context,
        candidate: Candidate
    ): Update? {
        val tag = candidate.release.tag
        // Cannot fail for a Candidate built by candidate, which already required exactly one
        // manifest asset.
        val manifestInfo = checkNotNull(asset(candidate.assets, MANIFEST))
        val manifestUrl = "${Brand.REPO}/releases/download/$tag/$MANIFEST"
        // Before anything is fetched, the manifest's listed URL must be exactly this repository's
        // download path for the tag, and its size must be between 1 byte and 128 KiB.
        if (
            manifestInfo.getString("browser_download_url") != manifestUrl ||
            manifestInfo.getLong("size") !in 1..131_072
        ) error("更新清单地址或大小无效")
        val manifest = JSONObject(GithubFetch.readText(context, manifestUrl, 128 * 1_024))
        val version = manifest.getString("versionName")
        val build = manifest.getInt("versionCode")
        val minSdk = manifest.optInt("minSdk", 26)
        val apk = manifest.getString("apkName")
        val sha256 = manifest.getString("sha256")
        // Tag v1.4.0 requires versionName 1.4.0. The apk pattern allows no slashes, so the name
        // stays inside the release download path, and the hash must be 64 hex digits.
        if (tag != "v$version" || build <= 0 || minSdk < 26 ||
            !apk.matches(safeApk) || !sha256.matches(digest)
        ) error("更新清单内容无效")
        val download = "${Brand.REPO}/releases/download/$tag/$apk"
        val assetInfo = asset(candidate.assets, apk) ?: error("发布中缺少 APK 附件")
        val apiDigest = assetInfo.optString("digest")
        val size = assetInfo.getLong("size")
        // The APK asset must sit at the built URL, have a positive size and match any manifest
        // size. When the API reports a digest, it must equal sha256: plus the manifest hash,
        // ignoring case. A blank or literal null digest is not checked.
        if (assetInfo.getString("browser_download_url") != download || size <= 0 ||
            (manifest.has("size") && manifest.getLong("size") != size) ||
            (
                apiDigest.isNotBlank() && apiDigest != "null" &&
                    !apiDigest.equals("sha256:$sha256", true)
            )
        ) error("APK 附件与更新清单不一致")
        return Update(
            candidate.release, version, build, minSdk, manifest.optString("notes"),
            download, sha256, size
        )
    }

    // Only an asset name that occurs exactly once counts; duplicates yield null.
    private fun asset(assets: JSONArray, name: String): JSONObject? =
        (0 until assets.length()).map { assets.getJSONObject(it) }
            .singleOrNull { it.optString("name") == name }

}
