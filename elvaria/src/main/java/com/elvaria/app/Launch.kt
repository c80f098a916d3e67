/*
 * Starts activities in other installed packages by explicit component, launcher entry, URI, action
 * or a scored guess, and answers whether a package or some of its activities exist. Each start
 * path builds an Intent, adds the shared task flags, optionally writes display-size extras through
 * putSize, and hands it to start. start reports success as true and sends a log line either way.
 * best and app chain fallbacks: best tries high-scoring exported activities, then app, which tries
 * the package's launch intent and then each activity in the launcher category.
 */
package com.elvaria.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import java.util.Locale

/**
 * Starts vendor apps and their activities, adding display-size extras when a
 * size is given.
 */
object Launch {
    /**
     * NEW_TASK lets startActivity run from a non-activity context such as a service or the
     * application context.
     */
    private const val FLAGS =
        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED

    /**
     * Any lookup failure, including a package that is not installed, yields false.
     */
    fun installed(context: Context, pkg: String): Boolean =
        runCatching { context.packageManager.getPackageInfo(pkg, 0) }.isSuccess

    fun component(
        context: Context,
        pkg: String,
        activity: String,
        size: Pair<Int, Int>?,
        log: (String) -> Unit,
    ): Boolean {
        val intent = Intent().setComponent(ComponentName(pkg, activity)).addFlags(FLAGS)
        size?.let { putSize(intent, it.first, it.second) }
        return start(context, intent, "$pkg/$activity", log)
    }

    fun componentExtras(
        context: Context,
        pkg: String,
        activity: String,
        extras: Map<String, Any>,
        size: Pair<Int, Int>?,
        log: (String) -> Unit,
    ): Boolean {
        val intent = Intent().setComponent(ComponentName(pkg, activity)).addFlags(FLAGS)
        // Only Boolean, Int and String values are written, and any other value type is skipped
        // without notice.
        for ((key, value) in extras) {
            when (value) {
                is Boolean -> intent.putExtra(key, value)
                is Int -> intent.putExtra(key, value)
                is String -> intent.putExtra(key, value)
            }
        }
        size?.let { putSize(intent, it.first, it.second) }
        return start(context, intent, "$pkg/$activity", log)
    }

    fun app(
        context: Context,
        pkg: String,
        size: Pair<Int, Int>?,
        log: (String) -> Unit,
    ): Boolean {
        // A failing lookup is treated the same as a package with no launch intent, so the fallback
        // below runs.
        val launcher =
            runCatching { context.packageManager.getLaunchIntentForPackage(pkg) }.getOrNull()
        if (launcher != null) {
            launcher.addFlags(FLAGS)
            size?.let { putSize(launcher, it.first, it.second) }
            return start(context, launcher, "$pkg（启动入口）", log)
        }
        val exported = runCatching {
            context.packageManager.queryIntentActivities(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg),
                0,
            )
        }.getOrDefault(emptyList())
        if (exported.isEmpty()) {
            log("[SENDER] $pkg 没有可用的启动入口")
            return false
        }
        // Candidates are tried in the order the package manager returns them, and the first one
        // that starts ends the loop.
        for (resolved in exported) {
            val activityName = resolved.activityInfo.name
            if (component(context, pkg, activityName, size, log)) return true
        }
        return false
    }

    fun uri(
        context: Context,
        pkg: String,
        value: String,
        size: Pair<Int, Int>?,
        log: (String) -> Unit,
    ): Boolean {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(value)).setPackage(pkg).addFlags(FLAGS)
        size?.let { putSize(intent, it.first, it.second) }
        return start(context, intent, "$pkg$value", log)
    }

    fun action(
        context: Context,
        pkg: String,
        action: String,
        size: Pair<Int, Int>?,
        log: (String) -> Unit,
    ): Boolean {
        val intent = Intent(action).setPackage(pkg).addFlags(FLAGS)
        size?.let { putSize(intent, it.first, it.second) }
        return start(context, intent, "$pkg$action", log)
    }

    fun launcherIntent(context: Context, pkg: String): Intent? =
        runCatching { context.packageManager.getLaunchIntentForPackage(pkg) }.getOrNull()

    fun launcherActivities(context: Context, pkg: String): List<ActivityInfo> =
        runCatching {
            context.packageManager.queryIntentActivities(
                Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg),
                0,
            ).map { it.activityInfo }
        }.getOrDefault(emptyList())

    fun hasAnyActivity(context: Context, pkg: String, names: List<String>): Boolean {
        if (names.isEmpty()) return false
        // A missing package or an activity list that cannot be read gives an empty set, so the
        // answer is false.
        val declared = runCatching {
            context.packageManager
                .getPackageInfo(pkg, PackageManager.GET_ACTIVITIES)
                .activities
                .orEmpty()
                .mapTo(mutableSetOf()) { it.name }
        }.getOrDefault(emptySet())
        return names.any { it in declared }
    }

    fun best(
        context: Context,
        pkg: String,
        size: Pair<Int, Int>?,
        log: (String) -> Unit,
    ): Boolean {
        // Reading the activity list can fail, and an empty list then skips straight to the logging
        // and the app fallback.
        val activities = runCatching {
            context.packageManager
                .getPackageInfo(pkg, PackageManager.GET_ACTIVITIES)
                .activities
                .orEmpty()
                .toList()
        }.getOrDefault(emptyList())
        // Ties in score keep the order in which the activities were declared, because the sort is
        // stable, and at most 12 candidates are tried.
        val launchable = activities
            .filter { it.exported && it.name.isNotBlank() }
            .sortedByDescending { score(it.name) }
            .take(12)
        for (activity in launchable) {
            if (component(context, pkg, activity.name, size, log)) return true
        }
        // Up to 40 declared names go into the log, with non-exported ones marked, to show what was
        // looked at before falling back.
        val inspected = activities.take(40).joinToString(", ") {
            "${it.name}${if (it.exported) "" else "(private)"}"
        }
        log("[SENDER] $pkg${if (inspected.isBlank()) "" else inspected}")
        return app(context, pkg, size, log)
    }

    /**
     * Adds a fixed weight for each keyword found in the lowercased name, so one name can collect
     * several weights. For example, "WirelessConnectActivity" scores 5 + 4 = 9, and "SettingsMain"
     * scores 1 - 2 = -1.
     */
    fun score(name: String): Int {
        val value = name.lowercase(Locale.ROOT)
        return (if ("carlife" in value) 8 else 0) +
            (if ("pair" in value) 6 else 0) +
            (if ("connect" in value) 5 else 0) +
            (if ("wireless" in value) 4 else 0) +
            (if ("wlan" in value || "wifi" in value) 3 else 0) +
            (if ("guide" in value) 2 else 0) +
            (if ("main" in value || "home" in value) 1 else 0) +
            (if ("settings" in value) -2 else 0)
    }

    /** Writes the given display size under several common extra keys. */
    fun putSize(intent: Intent, width: Int, height: Int) {
        // The dpi extra is always written as 0, whatever size is passed.
        listOf(
            "width" to width,
            "height" to height,
            "screenWidth" to width,
            "screenHeight" to height,
            "displayWidth" to width,
            "displayHeight" to height,
            "videoWidth" to width,
            "videoHeight" to height,
            "dpi" to 0,
        ).forEach { (key, value) -> intent.putExtra(key, value) }
        // The text form matches LearnedSizes.format, for example 1280 and 720 become "1280x720".
        intent.putExtra("resolution", "${width}x$height")
        intent.putExtra("screenSize", "${width}x$height")
    }

    /**
     * Success means only that startActivity did not throw. The label is logged after the call, so
     * a throwing start never logs the plain label.
     */
    private fun start(context: Context, intent: Intent, label: String, log: (String) -> Unit): Boolean =
        runCatching {
            context.startActivity(intent)
            log(label)
        }.fold({ true }, {
            log("[SENDER] $label${it.message ?: it.javaClass.simpleName}")
            false
        })
}
