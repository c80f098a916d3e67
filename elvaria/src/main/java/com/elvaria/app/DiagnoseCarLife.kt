/*
 * Probes which CarLife ports are open and who is listening, both on the IO dispatcher. It then
 * builds a multi-line report and publishes it as the activity's launchHint. The report holds the
 * port summary, a verdict, candidate addresses, the detected source and the ecosystem report.
 * diagnosingState is cleared once both probes return, before the report is assembled.
 */
package com.elvaria.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Probes the CarLife ports and builds a one-page verdict for the hint banner. */
internal suspend fun diagnoseCarLife(
    activity: MainActivity,
    diagnosingState: MutableState<Boolean>,
) {
    // The two probes run one after the other, not in parallel.
    val open: List<Int> = withContext(Dispatchers.IO) { CarLifeProbe.open(activity) }
    val owner: String = withContext(Dispatchers.IO) { CarLifeProbe.ownerLabel(activity) }
    diagnosingState.value = false

    val source: Sender? = CarLifeSource.primary(activity)
    val message = buildString {
        appendLine("端口：" + CarLifeProbe.describe(open))
        appendLine("监听者：" + owner)
        appendLine()
        val verdict = when {
            // All ports open gives the success verdict and none gives the failure verdict. Any
            // partial count, such as 3, falls to the warning branch.
            open.size == CarLifeProbe.PORTS.size -> "✅ 7/7：这个车联 App 带 CarLife 内核，可以使用。"
            open.isEmpty() -> "❌ 0/7：没有 CarLife 内核，或还没进入「无线连接」页。"
            else -> "⚠️ 只开了 ${open.size}/7：可能还在启动，或端口被别的 App 占用。"
        }
        appendLine(verdict)
        appendLine()
        appendLine("候选地址：" + CarLifeAddresses.candidates(activity).joinToString("、"))
        appendLine()
        appendLine(
            "当前来源：" + (source?.title ?: "未检测到") +
                "。HiCar / 纯 ICCOA 不在此列，无法使用。",
        )
        appendLine()
        append(CarLinkEcosystem.report(activity))
    }

    // Offer to open the car-link app while the projection service is available.
    activity.launchHint = MainActivity.LaunchHint(
        title = "车联诊断",
        message = message,
        onLaunch = if (activity.projection != null) {
            { activity.projection?.let { svc -> activity.openCarLife(activity, svc) } }
        } else {
            // Without a projection service the hint has no launch action. When one is present, the
            // lambda re-reads projection at tap time and does nothing if it has become null.
            null
        },
        label = "打开车联 App",
    )
}
