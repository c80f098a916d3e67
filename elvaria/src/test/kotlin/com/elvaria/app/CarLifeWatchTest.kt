/*
 * Drives MainActivity, bound to the real ProjectionService, with no sender listening. After the
 * connect button is clicked, the watch must show the vendor hint, and the hint's button must keep
 * the link running. The reconnect button must then start a second session, which reaches a ready
 * source once StandInCarLinkSender is started.
 */
package com.elvaria.app

import android.content.pm.PackageInfo
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** "打开车联" with the car-link app installed but not listening: the watch's hint, then reconnect. */
@RunWith(RobolectricTestRunner::class)
class CarLifeWatchTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var service: ServiceController<ProjectionService>
    private lateinit var scenario: ActivityScenario<MainActivity>
    private var sender: StandInCarLinkSender? = null

    @After fun close() {
        sender?.close()
        scenario.close()
        service.destroy()
        shadowOf(Looper.getMainLooper()).runToEndOfTasks()
    }

    /**
     * Scrolls the node into view first; for nodes outside a scrollable page performScrollTo fails,
     * and that failure is ignored.
     */
    private fun click(text: String) = compose.onNodeWithText(text).also { runCatching { it.performScrollTo() } }.performClick()

    @Test fun withoutSenderTheWatchShowsTheHintAndReconnectStartsAgain() {
        // Registers the sender's package as installed before the service and activity start.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.oplus.ocar" })
        // The router keeps its scan for 2 s, and Robolectric sets the clock back for each test.
        SenderRouter.invalidate()
        service = bindableService()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        val svc = service.get()
        click("打开车联")
        // Fifteen one-second steps of the main looper, with Compose settling after each, give the
        // watch fifteen simulated seconds to show the hint.
        repeat(15) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); compose.waitForIdle() }
        compose.onNodeWithText(VendorGuides.forSender(CarPlusSender).title).assertExists()
        click("打开${CarPlusSender.title}")
        assertTrue(svc.state.value.carLifeRunning)
        click("重新连接 CarLife（一直没画面时用）")
        // The reconnect button is expected to start session 2.
        assertEquals(2L, svc.state.value.sessionId)
        sender = StandInCarLinkSender().start()
        val end = System.currentTimeMillis() + 30_000
        // Waits up to 30 s of real time, moving the looper 20 ms per pass, for the source to
        // become ready.
        while (!svc.state.value.sourceReady && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20)
        }
        assertTrue(svc.state.value.logs.toString(), svc.state.value.sourceReady)
    }
}
