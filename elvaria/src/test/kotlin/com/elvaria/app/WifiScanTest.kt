/*
 * Scans QR codes through MainActivity, feeding text in with CameraStandIn.show. The tests then
 * check the parsed network details, joining with a NEARBY_WIFI_DEVICES prompt and a routed
 * network, copying the password, and the failure and open-network cases. Camera permission is
 * granted before MainRun launches the activity.
 */
package com.elvaria.app

import android.Manifest
import android.content.ClipboardManager
import android.net.ConnectivityManager
import android.net.IpPrefix
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.RouteInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.net.InetAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetwork

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [CameraStandIn::class])
class WifiScanTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val code = "WIFI:T:WPA;S:思域 Dash 07;P:honda 2024!;;"
    private lateinit var run: MainRun

    @Before fun start() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        run = MainRun()
    }

    @After fun close() = run.close()

    private fun scan(text: String) {
        rule.onNodeWithText("扫码连 Wi-Fi").performScrollTo().performClick()
        // Idles compose so the scanner screen is up before text is fed in.
        rule.waitForIdle()
        CameraStandIn.show(text)
    }

    @Test fun scannedNetworkIsJoinedAndRouted() {
        val networks = app.getSystemService(ConnectivityManager::class.java)
        // Callbacks registered before the scan are recorded so the one added by joining can be
        // isolated as the set difference. single fails if none or several were added.
        val before = shadowOf(networks).networkCallbacks.toSet()
        scan(code)
        rule.waitForText("名称：思域 Dash 07")
        rule.onNodeWithText("连接 Wi-Fi").performClick()
        assertEquals(listOf(Manifest.permission.NEARBY_WIFI_DEVICES), run.answerPermissions(granted = true))
        val joined = (shadowOf(networks).networkCallbacks - before).single()
        val dash = ShadowNetwork.newInstance(42)
        shadowOf(networks).setLinkProperties(dash, LinkProperties().apply {
            interfaceName = "wlan0"
            addLinkAddress(LinkAddress("192.168.6.2/24"))
            addRoute(RouteInfo(IpPrefix("0.0.0.0/0"), InetAddress.getByName("192.168.6.1"), "wlan0"))
        })
        joined.onAvailable(dash)
        rule.waitForText("已加入 Wi-Fi 思域 Dash 07")
    }

    @Test fun passwordIsCopiedAndOtherCodesFail() {
        scan(code)
        rule.waitForText("名称：思域 Dash 07")
        rule.onNodeWithText("复制密码").performClick()
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        // The clipboard's first item must hold only the password, without the surrounding WIFI:
        // fields.
        assertEquals("honda 2024!", clip.getItemAt(0).text)
        rule.onNodeWithText("取消").performClick()

        // A web URL is not a WIFI: code, so the screen must report a scan failure.
        scan("https://example.com/dash")
        rule.waitForText("扫码失败")
    }

    @Test fun codeWithoutTypeOrPasswordIsAnOpenNetwork() {
        // With no T: or P: field, the parsed network must be shown as open.
        scan("WIFI:S:Dash Guest;;")
        rule.waitForText("加密：开放网络")
    }
}
