/*
 * Compose tests of MainActivity bound to the real ProjectionService through bindableService().
 * They cover page switching, the dashboard IP setting and its validation, picture settings kept in
 * the "projection" preferences, the port probe and diagnosis, the log page with its export, and
 * the stop action of the foreground notification. Each test starts the service and activity
 * through launch(). close() destroys both and drains the main looper so no posted work carries
 * into the next test.
 */
package com.elvaria.app

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var service: ServiceController<ProjectionService>
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * The preferences file whose values the asserts below read back.
     */
    private val settings get() = app.getSharedPreferences("projection", Context.MODE_PRIVATE)

    private fun launch(): ProjectionService {
        service = bindableService()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        return service.get()
    }

    @After fun close() {
        scenario.close()
        service.destroy()
        shadowOf(Looper.getMainLooper()).runToEndOfTasks()
    }

    // Nodes of the bottom bar and of dialogs sit outside the page's scroll.
    private fun text(value: String, substring: Boolean = false): SemanticsNodeInteraction =
        compose.onNodeWithText(value, substring).also { runCatching { it.performScrollTo() } }.assertExists()

    private fun click(value: String) { text(value).performClick() }

    /**
     * Matches by substring and allows up to 10 s, for text that appears after background work.
     */
    private fun waitForText(value: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(value, true).fetchSemanticsNodes().isNotEmpty() }

    @Test fun startsBindsTheServiceAndSwitchesPages() {
        val svc = launch()
        scenario.onActivity { assertSame(svc, it.projection) }
        text("CarLife 未连接"); text("仪表未连接"); text("投屏未开始")
        click("设置")
        text("仪表 IP：自动（Wi-Fi 网关）")
        click("日志")
        text("清空日志")
        click("连接")
        text("打开车联")
    }

    @Test fun dashboardIpGoesThroughTheServiceAndIsKept() {
        val svc = launch()
        click("设置")
        click("设置仪表 IP")
        // An address with an octet above 255 must leave the save button disabled.
        compose.onNode(hasSetTextAction()).performTextReplacement("300.1.2.3")
        compose.onNodeWithText("保存").assertIsNotEnabled()
        compose.onNode(hasSetTextAction()).performTextReplacement("127.0.0.1")
        click("保存")
        text("仪表 IP：127.0.0.1")
        assertEquals("127.0.0.1", settings.getString("dash_ip", null))
        click("设置仪表 IP")
        // Saving a blank entry stores an empty string, which shows and logs as the automatic
        // gateway choice.
        compose.onNode(hasSetTextAction()).performTextReplacement(" ")
        click("保存")
        text("仪表 IP：自动（Wi-Fi 网关）")
        assertEquals("", settings.getString("dash_ip", null))
        assertEquals("仪表 IP：自动（网关）", svc.state.value.logs.first())
    }

    @Test fun pictureSettingsGoThroughTheServiceAndAreReadBack() {
        LearnedSizes.remember(app, "HU1", "测试仪表", 1280, 480)
        launch()
        click("设置")
        click("拉伸铺满（不裁切）")
        click("CarOne（实验）")
        click("调整显示区域")
        // The first +8 button moves the left edge, giving the area 8,0,0,0.
        compose.onAllNodesWithText("+8")[0].performClick()
        compose.onNodeWithText("应用").performClick()
        text("显示区域：8,0,0,0")
        text("已学习：1280×480 · 测试仪表", substring = true)
        click("清除尺寸记忆")
        text("已学习：无", substring = true)
        assertNull(LearnedSizes.lookup(app))
        // A new service reads back what this one kept.
        val again = org.robolectric.Robolectric.buildService(ProjectionService::class.java).create()
        val kept = again.get().state.value
        assertEquals(StreamProfile.Scale.STRETCH, kept.scale)
        assertEquals(OutputDisplayArea(left = 8), kept.outputArea)
        assertEquals("carone", kept.carLifeEngine)
        again.destroy()
    }

    @Test fun portProbeAndDiagnosisReportTheListeningPorts() {
        val loopback = InetAddress.getByName("127.0.0.1")
        // Opens 7240 and 9240 on loopback so the probe finds exactly two of the seven ports
        // listening.
        ServerSocket(7240, 50, loopback).use { _ ->
            ServerSocket(9240, 50, loopback).use { _ ->
                val svc = launch()
                click("设置")
                waitForText("端口：2/7")
                assertTrue(svc.state.value.logs.any { it.startsWith("CarLife 端口：2/7 · 7240✓ 8240✗ 9240✓ 9241✗") })
                click("诊断车联")
                waitForText("车联诊断")
                text("只开了 2/7", substring = true)
                text("端口：2/7 · 7240✓ 8240✗ 9240✓ 9241✗ 9242✗ 9340✗ 9440✗", substring = true)
            }
        }
    }

    @Test fun logPageShowsClearsAndExportsThroughTheFileProvider() {
        val svc = launch()
        compose.runOnIdle { svc.record("测试记录 42") }
        click("日志")
        text("测试记录 42")
        click("清空日志")
        compose.onNodeWithText("测试记录 42").assertDoesNotExist()
        text("日志已清空")
        click("导出日志")
        var chooser: Intent? = null
        // The chooser appears after work the test cannot await directly, so it polls up to 100
        // times, 100 ms apart, pumping the main looper each time.
        for (round in 1..100) {
            Thread.sleep(100)
            idleMain()
            chooser = shadowOf(app).nextStartedActivity ?: continue
            break
        }
        assertEquals(svc.state.value.logs.toString(), Intent.ACTION_CHOOSER, chooser?.action)
        @Suppress("DEPRECATION")
        val shared = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val uri = shared.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.elvaria.app.fileprovider", uri.authority)
        // The exported report must contain the clear marker but not the entry recorded before the
        // log was cleared.
        val report = app.contentResolver.openInputStream(uri)!!.bufferedReader().readText()
        assertTrue(report.contains("日志已清空"))
        assertFalse(report.contains("测试记录 42"))
    }

    @Test fun notificationStopActionStopsTheWork() {
        val svc = launch()
        click("打开车联")
        compose.waitForIdle()
        assertTrue(svc.state.value.carLifeRunning)
        val notification = shadowOf(svc).lastForegroundNotification
        val stop = notification.actions.single { it.title == "停止" }
        // Delivers the stop action's saved intent to the service as a start command, as tapping
        // the notification would.
        service.withIntent(shadowOf(stop.actionIntent).savedIntent).startCommand(0, 1)
        compose.waitForIdle()
        assertFalse(svc.state.value.carLifeRunning)
        text("CarLife 已停止")
        assertTrue(shadowOf(svc).isStoppedBySelf)
    }
}
