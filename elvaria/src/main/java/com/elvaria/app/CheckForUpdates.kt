/*
 * Asks AndroidUpdates for the latest Android release, records whether the check succeeded, and may
 * publish a Detail panel through detailState. A manual check shows a result whenever the check
 * succeeds, and the error message when it fails. An automatic check shows a notice only when the
 * activity is resumed, a projection state exists with nothing running or connecting, and the
 * release is installable and not ignored. checkingState is reset in every case, including
 * cancellation.
 */
package com.elvaria.app

import android.os.Build
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

/** Checks for a newer Android release and presents it through the launch-notice detail panel. */
internal suspend fun checkForUpdates(
    activity: MainActivity,
    manual: Boolean,
    detailState: MutableState<MainActivity.Detail?>,
    checkingState: MutableState<Boolean>,
) {
    try {
        val result = AndroidUpdates.inspect(activity)
        AndroidUpdates.markChecked(activity, success = true)
        val current = activity.projection?.state?.value
        // With no projection state, idle is false, so automatic notices are suppressed.
        val idle = current != null &&
            !current.carLifeRunning && !current.outputRunning && !current.connecting
        // Newer than this build (76) and installable on this system version.
        val installable = result != null && result.build > 76 && result.minSdk <= Build.VERSION.SDK_INT
        val ignored = result != null && AndroidUpdates.isIgnored(activity, result)
        // A release with build 80 and minSdk 30 on SDK 29 is not installable, so it shows only on
        // a manual check, titled as incompatible.
        if (manual || (activity.resumed && idle && installable && !ignored)) {
            val title = when {
                // Null is tested first, so the later branches can read result safely.
                result == null -> "尚无 Android 发布"
                result.build <= 76 -> "已是最新版本"
                result.minSdk > Build.VERSION.SDK_INT -> "发现更新 · 系统版本不兼容"
                else -> "发现新版本"
            }
            detailState.value = MainActivity.Detail(
                title,
                (result?.notes ?: "").ifBlank {
                    if (result == null) "公开发布后，可在这里查看版本与下载入口。" else result.release.name
                },
                action = result,
                installable = installable,
            )
        }
    } catch (e: CancellationException) {
        // This handler comes before the Exception handler, so cancellation propagates and is not
        // recorded as a failed check.
        throw e
    } catch (e: Exception) {
        AndroidUpdates.markChecked(activity, success = false)
        if (manual) {
            detailState.value = MainActivity.Detail("检查更新失败", e.message ?: "请稍后重试")
        }
    } finally {
        checkingState.value = false
    }
}
