package com.elvaria.app

import android.app.Activity
import kotlinx.coroutines.delay

/**
 * Poll every 2 s for up to 90 rounds and wait for the first frame, returning
 * to the app when it lands. While the source has not linked, the CarWith
 * connection page is reopened at most twice, and on round 6 the connection
 * hint is shown.
 */
internal suspend fun openCarLifeWatch(
    activity: MainActivity,
    service: ProjectionService,
    session: ProjectionState,
    sender: Sender,
    context: Activity,
    size: Pair<Int, Int>,
) {
    var escalations = 0
    repeat(90) {
        delay(2_000)
        val live = service.state.value
        if (activity.isFinishing) return
        // Stop once CarLife has stopped or a newer session has replaced the one this watch was
        // started for.
        if (!live.carLifeRunning || live.sessionId != session.sessionId) return
        if (live.sourceReady) {
            activity.launchHint = null
            // Bring the app forward only when it is not already in front.
            if (!activity.resumed) activity.returnToApp(service)
            return
        }
        if (
            !live.sourceLinked &&
            (it == 2 || it == 5) &&
            sender == CarWithSender &&
            activity.resumed &&
            escalations < 2
        ) {
            escalations++
            service.record(
                "[SENDER] CarWith 尚未建立会话，重新打开连接页（第 $escalations 次）",
            )
            SenderRouter.launch(context, size, true) { line -> service.record(line) }
        }
        if (it == 6 && !live.sourceLinked && activity.resumed) {
            activity.showConnectionHint(sender, service)
        }
    }
}
