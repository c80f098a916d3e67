/*
 * Holds fixed composable content for MainActivity's screens as shared lambda values, so each
 * label, icon or dialog body is created once when the object initialises and then reused. Values
 * with a RowScope or ColumnScope receiver can only be invoked inside a row or column slot, while
 * the plain ones fit any composable slot, such as an icon or text parameter. None of them reads
 * state or takes arguments, so what they draw depends only on the current MaterialTheme and the
 * colours written into them.
 */
package com.elvaria.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Shared, capture-free composable lambdas used by the screens in MainActivity. */
internal object Labels {
    /**
     * The white colour is fixed here rather than taken from the theme, so this label keeps the
     * same colour whatever background sits under it.
     */
    internal val exitFullScreen: @Composable RowScope.() -> Unit = {
        Text("完成", color = Color.White)
    }

    /**
     * The icon lambdas pass a null content description, so accessibility services skip these
     * icons. Any meaning for those users has to come from the text lambdas that follow them.
     */
    internal val connectIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Home, null)
    }

    internal val connectLabel: @Composable () -> Unit = {
        Text("连接")
    }

    internal val settingsIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Settings, null)
    }

    internal val settingsLabel: @Composable () -> Unit = {
        Text("设置")
    }

    internal val logsIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Menu, null)
    }

    internal val logsLabel: @Composable () -> Unit = {
        Text("日志")
    }

    /**
     * Several values below show the same text but are separate instances. Changing the wording of
     * one never affects another that happens to match it.
     */
    internal val retryDownload: @Composable RowScope.() -> Unit = {
        Text("重试")
    }

    internal val installNow: @Composable RowScope.() -> Unit = {
        Text("立即安装")
    }

    internal val cancelDownload: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val closeInstalling: @Composable RowScope.() -> Unit = {
        Text("关闭")
    }

    internal val updateNow: @Composable RowScope.() -> Unit = {
        Text("现在更新")
    }

    internal val updateLater: @Composable RowScope.() -> Unit = {
        Text("下次再说")
    }

    internal val ignoreVersion: @Composable RowScope.() -> Unit = {
        Text("此版本不再提醒")
    }

    internal val downloadAndInstall: @Composable RowScope.() -> Unit = {
        Text("下载并安装")
    }

    internal val releaseDetails: @Composable RowScope.() -> Unit = {
        Text("发布详情")
    }

    internal val openReleaseLink: @Composable RowScope.() -> Unit = {
        Text("打开链接")
    }

    internal val closeNoUpdate: @Composable RowScope.() -> Unit = {
        Text("完成")
    }

    internal val closeDetails: @Composable RowScope.() -> Unit = {
        Text("关闭")
    }

    internal val scannedWifiTitle: @Composable () -> Unit = {
        Text("连接仪表 Wi-Fi")
    }

    internal val copyPassword: @Composable RowScope.() -> Unit = {
        Text("复制密码")
    }

    internal val openWifiSettings: @Composable RowScope.() -> Unit = {
        Text("打开系统 Wi-Fi（手动连接）")
    }

    internal val connectWifi: @Composable RowScope.() -> Unit = {
        Text("连接 Wi-Fi")
    }

    internal val cancelScannedWifi: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    internal val scanFailedTitle: @Composable () -> Unit = {
        Text("扫码失败")
    }

    /**
     * These three values render identical text, yet each is its own lambda. Merging them or
     * editing one only changes the call sites that reference that exact name.
     */
    internal val scanFailedOk: @Composable RowScope.() -> Unit = {
        Text("知道了")
    }

    internal val launchHintOk: @Composable RowScope.() -> Unit = {
        Text("知道了")
    }

    internal val networkWarningOk: @Composable RowScope.() -> Unit = {
        Text("知道了")
    }

    internal val hideNetworkWarning: @Composable RowScope.() -> Unit = {
        Text("不再提示")
    }

    /**
     * This is the only icon here with a content description, and its tint comes from the theme's
     * primary colour, so it follows light and dark schemes.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Outlined.ArrowBack, "返回", tint = MaterialTheme.colorScheme.primary)
    }

    /**
     * The inner Column, not the ColumnScope receiver, applies the 24 dp padding and 8 dp spacing.
     * The caller's column therefore only sees a single padded child.
     */
    internal val startingService: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("正在启动投屏服务…", style = MaterialTheme.typography.bodyMedium)
        }
    }

    /**
     * The alpha of 0.9 gives this label a slightly translucent white, which lets some of the
     * background show through.
     */
    internal val enterFullScreen: @Composable RowScope.() -> Unit = {
        Text("全屏", color = Color.White.copy(alpha = 0.9f))
    }

    internal val scanWifi: @Composable RowScope.() -> Unit = {
        Text("扫码连 Wi-Fi")
    }

    internal val openCarLink: @Composable RowScope.() -> Unit = {
        Text("打开车联")
    }

    internal val reconnectCarLife: @Composable RowScope.() -> Unit = {
        Text("重新连接 CarLife（一直没画面时用）")
    }

    /**
     * This plain-slot text has no RowScope receiver, so it can sit in a slot like a menu item's
     * text parameter as well as in a row.
     */
    internal val autoSender: @Composable () -> Unit = {
        Text("自动（按手机品牌）")
    }

    internal val noSenderInstalled: @Composable () -> Unit = {
        Text("未安装任何车联 App")
    }

    internal val dashIp: @Composable () -> Unit = {
        Text("仪表 IP")
    }

    /**
     * This text looks like placeholder or hint content for an input. It only shows an example
     * value and checks nothing itself.
     */
    internal val dashIpPlaceholder: @Composable () -> Unit = {
        Text("例如 192.168.6.1，留空为自动")
    }

    internal val saveDashIp: @Composable RowScope.() -> Unit = {
        Text("保存")
    }

    internal val cancelDashIp: @Composable RowScope.() -> Unit = {
        Text("取消")
    }

    /**
     * This body uses 10 dp spacing, slightly more than the 8 dp loading body, to space the bold
     * title apart from the paragraph under it.
     */
    internal val donationText: @Composable ColumnScope.() -> Unit = {
        Column(
            modifier = Modifier.padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("请作者喝杯咖啡", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            // The two string parts are joined with + into one text. Splitting it differently
            // changes nothing on screen.
            Text(
                text = "ElvaRia 一直免费、无广告。如果它帮你省了时间，" +
                        "欢迎自愿支持一下；捐赠不会解锁额外功能，也不影响后续更新。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }

    /**
     * Like the other RowScope labels, this is only text, and any action tied to it belongs to the
     * component that hosts it.
     */
    internal val openAlipay: @Composable RowScope.() -> Unit = {
        Text("用支付宝打开")
    }
}
