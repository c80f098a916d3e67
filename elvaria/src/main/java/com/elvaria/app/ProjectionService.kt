/*
 * Runs a foreground Android service that receives an H.264 video stream and audio from a
 * phone-side sender through one of two engines, shows the video on a local preview surface, and
 * can forward it to a dashboard over a Wi-Fi route. UI code binds through LocalBinder, reads the
 * `state` StateFlow and calls the internal methods; engine callbacks arrive on other threads and
 * are posted to the `main` handler. Three references hold the session together: `route` (the Wi-Fi
 * path to the dashboard), `source` (the running engine) and `output` (the dashboard stream).
 * startOutput needs both `route` and `source`, and stopping either of them also stops output.
 * Posted callbacks compare themselves against the current `source`, `output` or `wifiGeneration`
 * and do nothing once these have moved on, so late events from an old session or connect attempt
 * are dropped. The service goes foreground with Wi-Fi and wake locks when work starts, and stops
 * itself once `source` and `output` are both null.
 */
package com.elvaria.app

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.os.Binder
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import android.view.Surface

import com.elvaria.app.carlife.AvcStream
import com.elvaria.app.carlife.CarlifeChannel
import com.elvaria.app.carlife.CarlifeFrame
import com.elvaria.app.carlife.CarlifePlusLink
import com.elvaria.app.carlife.CarlifeTouch
import com.elvaria.app.vendor.carlife.CarLifeLink
import com.elvaria.app.vendor.media.H264Decoder

import java.net.Inet4Address
import java.net.InetAddress
import java.util.Locale
import java.util.concurrent.Executors

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** Foreground service that runs the CarLife source session and the dashboard output. */
class ProjectionService : Service() {
    /**
     * Every bind returns a new binder, but each one hands out this same service instance, so
     * clients call its methods in-process.
     */
    inner class LocalBinder : Binder() { val service: ProjectionService get() = this@ProjectionService }

    /**
     * Engine, Wi-Fi and output callbacks are posted here so that state fields and `mutableState`
     * are updated on the main looper.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread, so blocking source work runs strictly in order: session start, keyframe
     * requests, the size probe and diagnostics export.
     */
    private val receiver = Executors.newSingleThreadExecutor()
    /**
     * Runs the blocking InstrumentOutput.run loop; being single-threaded, it also keeps a second
     * output loop from running at the same time.
     */
    private val sender = Executors.newSingleThreadExecutor()

    // Observable state published to the UI.
    private val mutableState = MutableStateFlow(ProjectionState())
    /**
     * This is a read-only view for clients. Every write goes through `mutableState.update` with a
     * `copy`, so observers always see whole snapshots.
     */
    internal val state: StateFlow<ProjectionState> = mutableState.asStateFlow()
    /**
     * The instrument decoders of both engines push converted bitmaps here through onBitmap, and
     * the view is cleared whenever the instrument decoder is toggled or a session closes.
     */
    private val preview = VideoPreview()
    // Runtime state: engines, lifecycle flags, locks, routes and reconnection.
    @Volatile private var source: CarLifeEngine? = null
    /**
     * Set only in startOutput and cleared in stopOutput and onDestroy. Output callbacks compare
     * against it so that events from a stopped output are ignored.
     */
    @Volatile private var output: InstrumentOutput? = null
    /**
     * Null means there is no usable Wi-Fi path. connectWifi, connectScanned and selectDashIp
     * replace it, and disconnect clears it. The reconnect task checks it by identity.
     */
    private var route: Route? = null
    /**
     * This guard makes keepRunning post the notification and take the locks only once.
     * releaseForegroundIfIdle resets it.
     */
    private var foreground = false
    private var wifiLock: WifiManager.WifiLock? = null
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * True only if registerNetworkCallback succeeded, and onDestroy unregisters the callback only
     * in that case.
     */
    private var monitoring = false
    /**
     * Says whether output should start or restart on its own once a route exists.
     * startCarLife(withInstrument) and startOutput set it. disconnect, finishSource and
     * pauseOutput clear it, which also blocks maybeReconnect.
     */
    private var autoOutput = false
    /**
     * The surface is kept so that a session started later can attach to it in startCarLife.
     */
    private var previewSurface: Surface? = null
    private var wifiGeneration = 0L           // invalidates late callbacks from a previous connect
    /**
     * The pending backoff retry. reconnectAttempts counts retries since the last success.
     * cancelReconnect clears both; startOutput removes only the task, so the attempt count keeps
     * growing across retries.
     */
    private var reconnectTask: Runnable? = null
    private var reconnectAttempts = 0
    private val networks by lazy { getSystemService(ConnectivityManager::class.java) }
    private val settings by lazy { getSharedPreferences("projection", MODE_PRIVATE) }
    /**
     * Registered on the `main` handler, so these callbacks run on the main thread. They react only
     * to the network that the current route is bound to.
     */
    private val networkMonitor = object : ConnectivityManager.NetworkCallback() {
        override fun onLost(network: Network) {
            if (route?.network == network) loseRoute()
        }

        override fun onLinkPropertiesChanged(network: Network, properties: LinkProperties) {
            // With no route there is nothing to lose, so events for any network are ignored.
            val current = route ?: return
            // The route is lost once its local address is no longer on the network.
            if (current.network == network &&
                properties.linkAddresses.none { it.address == current.local }
            ) {
                loseRoute()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Removing the default TRUSTED, NOT_RESTRICTED and NOT_VPN requirements lets Wi-Fi
        // networks that lack those capabilities still match. If the manager is null or
        // registration throws, `monitoring` stays false and route loss is detected only through
        // WifiConnector's lost callback.
        monitoring = runCatching {
            val request = NetworkRequest.Builder()
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build()
            requireNotNull(networks).registerNetworkCallback(request, networkMonitor, main)
        }.isSuccess
        // The dashboard size comes from a learned size if one exists, otherwise from the built-in
        // profile. The stored fps is kept only if it is 20, 25 or 30, so a stored 24 becomes 20.
        // Unknown scale names fall back to FIT.
        val learned = LearnedSizes.lookup(this)
        mutableState.update {
            it.copy(
                fps = settings.getInt("fps", 20).takeIf { value -> value in listOf(20, 25, 30) } ?: 20,
                width = CARLIFE_DEFAULT_WIDTH,
                height = CARLIFE_DEFAULT_HEIGHT,
                dashWidth = learned?.width ?: HondaProfile.profile.width,
                dashHeight = learned?.height ?: HondaProfile.profile.height,
                learned = learnedLabel(),
                dashboardIp = settings.getString("dash_ip", "").orEmpty(),
                outputArea = OutputDisplayArea.decode(settings.getString("output_area", null)),
                carLifeEngine = settings.getString("carlife_engine", "legacy") ?: "legacy",
                scale = when (settings.getString("scale", "FIT")) {
                    "CROP" -> StreamProfile.Scale.CROP
                    "CROP_LEFT" -> StreamProfile.Scale.CROP_LEFT
                    "CROP_RIGHT" -> StreamProfile.Scale.CROP_RIGHT
                    "STRETCH" -> StreamProfile.Scale.STRETCH
                    else -> StreamProfile.Scale.FIT
                },
            )
        }
        // Low importance keeps the ongoing session notification silent.
        val channel = NotificationChannel(CHANNEL, "投屏会话", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    override fun onBind(intent: Intent): IBinder = LocalBinder()

    /**
     * The notification's stop button sends STOP; output is stopped before the source.
     * START_NOT_STICKY means the system does not restart the service after killing it.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == STOP) {
            stopOutput()
            stopCarLife()
        }
        return START_NOT_STICKY
    }

    @SuppressLint("MissingPermission")
    internal fun connectWifi() {
        // A connect already in progress makes this call a no-op.
        if (state.value.connecting) return
        WifiRoute.describe(this).also(::record)
        mutableState.update { it.copy(connecting = true, connection = "正在读取当前 Wi-Fi…") }
        // WifiRoute.current may throw. The failure path calls disconnect, which also clears
        // autoOutput, so nothing restarts until the user acts again.
        runCatching { WifiRoute.current(this) }
            .onSuccess { current ->
                val bound = applyDashIp(current)
                // If the route resolved from the current Wi-Fi and the dash IP setting equals the
                // existing one, nothing is torn down. The state is refreshed, and output starts
                // only if it is wanted but not running.
                if (bound == route) {
                    mutableState.update {
                        it.copy(wifiReady = true, connecting = false)
                    }
                    if (autoOutput && output == null) startOutput()
                    return
                }
                // A new route makes any pending retry and any running output stale, because both
                // were bound to the old route. They are stopped before the swap, and output is
                // restarted on the new route if autoOutput is set.
                cancelReconnect()
                stopOutput()
                route = bound
                record("仪表路由：$bound")
                mutableState.update {
                    it.copy(
                        connecting = false,
                        wifiReady = true,
                        connection = "Wi-Fi 路由已准备，尚未验证仪表",
                        output = if (autoOutput) "等待连接仪表" else it.output,
                    )
                }
                if (autoOutput) startOutput()
            }
            .onFailure { error ->
                disconnect()
                record(error.message ?: "无法使用当前 Wi-Fi")
                mutableState.update {
                    it.copy(
                        connecting = false,
                        wifiReady = false,
                        connection = error.message ?: "无法使用当前 Wi-Fi",
                    )
                }
            }
    }

    /** Uses the dashboard IP from the settings instead of the gateway. A blank or invalid
     *  value keeps the gateway. */
    private fun applyDashIp(base: Route): Route {
        val raw = settings.getString("dash_ip", "")?.trim().orEmpty()
        if (raw.isEmpty()) return base
        val parsed = runCatching { InetAddress.getByName(raw) as? Inet4Address }.getOrNull()
        if (parsed == null) {
            record("仪表 IP 无效：$raw，仍用网关 ${base.remote.hostAddress}")
            return base
        }
        // Only the remote address is replaced; the name, interface, local address and network of
        // the base route are kept.
        return Route(base.name, base.iface, base.local, parsed, base.network)
    }

    internal fun selectDashIp(ip: String) {
        // Changes are refused while a source, an output or a connect is active. A non-blank value
        // that fails isDashboardIpv4 is ignored without any log. A blank value means "use the
        // gateway".
        if (state.value.carLifeRunning || state.value.outputRunning || state.value.connecting) return
        if (!ip.isBlank() && !isDashboardIpv4(ip)) return
        settings.edit().putString("dash_ip", ip).apply()
        // Rebuild the route on the current network with the new dashboard target.
        route = route?.network?.let { current ->
            runCatching { applyDashIp(WifiRoute.from(this, current)) }.getOrNull()
        }
        // The target changed, so the retry count resets and instrumentReady is cleared until a new
        // output proves the dashboard.
        cancelReconnect()
        mutableState.update {
            it.copy(
                wifiReady = route != null,
                instrumentReady = false,
                connection = if (route != null) "Wi-Fi 路由已准备，尚未验证仪表" else "仪表未连接",
                dashboardIp = ip,
            )
        }
        record(if (ip.isBlank()) "仪表 IP：自动（网关）" else "仪表 IP：$ip")
    }

    // Joins a dashboard hotspot from a scanned QR code. Only the Wi-Fi route is
    // prepared; projection starts when the user asks for it.
    internal fun connectScanned(wifi: QrWifi.Wifi) {
        // The scan is logged even when it is then ignored as a duplicate.
        record("[QR] 扫码：${wifi.ssid}（${wifi.authLabel}）")
        if (state.value.connecting) {
            record("[QR] 正在连接中，忽略重复扫码")
            return
        }
        // disconnect increments `wifiGeneration` before the value is captured below. Each of the
        // three callbacks returns early unless the generation still matches, so a later disconnect
        // or scan turns this attempt's callbacks into no-ops.
        disconnect()
        val generation = wifiGeneration
        mutableState.update {
            it.copy(connecting = true, connection = "正在连接 ${wifi.ssid}…")
        }
        // The callbacks are, in order, network available, connect failure and network lost. Each
        // one is posted to `main` before it touches any state.
        val accepted = WifiConnector.connect(
            this,
            wifi,
            { network ->
                main.post {
                    if (generation != wifiGeneration) return@post
                    runCatching { applyDashIp(WifiRoute.from(this, network)) }
                        .onSuccess { built ->
                            route = built
                            // The SSID is saved only after an IPv4 route has been built.
                            settings.edit().putString("dash_ssid", wifi.ssid).apply()
                            mutableState.update {
                                it.copy(
                                    connecting = false, wifiReady = true,
                                    connection = "已加入 Wi-Fi ${wifi.ssid}（尚未连接仪表）",
                                )
                            }
                            record("[QR] 仪表路由：$built；只连 Wi-Fi，投屏等用户点启动")
                            // A fresh route starts the output retry budget from zero.
                            reconnectAttempts = 0
                        }
                        .onFailure { error ->
                            mutableState.update {
                                it.copy(
                                    connecting = false,
                                    wifiReady = false,
                                    connection = "连接后读不到 IPv4：${error.message ?: "未知原因"}",
                                )
                            }
                            record("[QR] 路由失败：${error.message ?: error.javaClass.simpleName}")
                        }
                }
            },
            { reason ->
                main.post {
                    if (generation != wifiGeneration) return@post
                    mutableState.update { it.copy(connecting = false, wifiReady = false, connection = reason) }
                    record("[QR] $reason")
                }
            },
            { network ->
                main.post {
                    if (generation != wifiGeneration) return@post
                    // The route is dropped if it was never set (lost before it was built) or if
                    // the lost network is the one the route uses. The loss of an unrelated network
                    // is ignored.
                    if (route == null || route?.network == network) loseRoute()
                }
            },
        )
        // If the connector refuses the request, no callback will clear the `connecting` flag, so
        // it is cleared here.
        if (!accepted) mutableState.update { it.copy(connecting = false) }
    }

    private fun loseRoute() {
        // disconnect leaves the source session running; only Wi-Fi, the route and output go away.
        disconnect()
        mutableState.update {
            it.copy(connection = "仪表 Wi-Fi 已断开")
        }
        record("仪表 Wi-Fi 已断开，请重新连接")
    }

    /**
     * The order matters. The generation bump drops in-flight Wi-Fi callbacks, and autoOutput is
     * cleared before stopOutput so nothing restarts output. The source is not touched, so the
     * service stays in the foreground while a source session is alive.
     */
    internal fun disconnect() {
        wifiGeneration += 1                 // discard any in-flight callback
        WifiConnector.disconnect()
        cancelReconnect()
        autoOutput = false
        stopOutput()
        route = null
        mutableState.update {
            it.copy(
                wifiReady = false,
                instrumentReady = false,
                connecting = false,
                connection = "仪表未连接",
                output = "投屏已停止",
            )
        }
        record("已断开仪表路由")
        releaseForegroundIfIdle()
    }

    /**
     * The label is "width×height", plus " · name" when the learned name is non-blank. For example,
     * 1280×480 named "A" gives "1280×480 · A". It is empty when nothing has been learned.
     */
    private fun learnedLabel(): String {
        val learned = LearnedSizes.lookup(this) ?: return ""
        return "${learned.width}×${learned.height}" + if (learned.name.isBlank()) "" else " · ${learned.name}"
    }

    /**
     * The built-in profile is returned unchanged when the saved scale already matches it.
     * Otherwise a copy is built with the same width, height, fps and bitrate and the saved scale.
     */
    private fun profileFor(): StreamProfile {
        val base = HondaProfile.profile
        val scale = when (settings.getString("scale", "FIT")) {
            "CROP" -> StreamProfile.Scale.CROP
            "CROP_LEFT" -> StreamProfile.Scale.CROP_LEFT
            "CROP_RIGHT" -> StreamProfile.Scale.CROP_RIGHT
            "STRETCH" -> StreamProfile.Scale.STRETCH
            else -> StreamProfile.Scale.FIT
        }
        if (scale == base.scale) return base
        return StreamProfile(base.width, base.height, base.fps, base.bitrate, 0, 0, scale)
    }

    /** 保存仪表上的显示区域（按仪表尺寸裁剪）。投屏运行时不能修改。 */
    internal fun saveDisplayArea(area: OutputDisplayArea) {
        if (state.value.outputRunning) return
        // The area is clipped to the current dashboard size before it is saved, so a stored area
        // never exceeds the known dashboard bounds.
        val bounded = area.bounded(state.value.dashWidth, state.value.dashHeight)
        settings.edit().putString("output_area", bounded.encode()).apply()
        mutableState.update { it.copy(outputArea = bounded) }
        record("显示区域：${if (bounded.isEmpty()) "默认（无留白）" else bounded.encode()}")
    }

    /** 当前的画面(显示)区域。 */
    internal fun displayArea(): OutputDisplayArea = state.value.outputArea

    /** 画面填充方式。投屏运行时不能修改。 */
    internal fun selectScale(scale: StreamProfile.Scale) {
        // Changes are blocked while output runs, because profileFor reads the scale only when
        // output starts.
        if (state.value.outputRunning) return
        settings.edit().putString("scale", scale.name).apply()
        mutableState.update { it.copy(scale = scale) }
        val label = when (scale) {
            StreamProfile.Scale.FIT -> "适应（留黑边，画面完整）"
            StreamProfile.Scale.CROP -> "铺满居中（两侧都裁一点）"
            StreamProfile.Scale.CROP_RIGHT -> "铺满偏右（保留导航地图）"
            StreamProfile.Scale.CROP_LEFT -> "铺满偏左（保留媒体卡）"
            else -> "其它"
        }
        record("画面填充：$label")
    }

    /** 向仪表探测一次车机尺寸。连接、CarLife 和投屏都没在运行时才可用。 */
    internal fun probeDashboardSize() {
        // The probe needs the link to itself, so it refuses to run while a source, an output or a
        // Wi-Fi connect is active.
        if (source != null || output != null || state.value.connecting) {
            record("请先停止连接 / CarLife / 投屏，再探测车机尺寸")
            return
        }
        // Without a route, the current Wi-Fi is tried. If that also fails, the probe stops with a
        // log line.
        val current = route ?: runCatching { WifiRoute.current(this) }.getOrNull()
        if (current == null) {
            record("探测失败：请先加入仪表热点，或填写仪表 IP")
            return
        }
        val local = current.local.hostAddress
        // The target is the dash IP setting if one is set, otherwise the route's remote address.
        // Unlike applyDashIp, the value is not validated here.
        val dashIp = settings.getString("dash_ip", "")?.trim().orEmpty()
            .ifEmpty { current.remote.hostAddress }
        record("开始探测车机尺寸：仪表 $dashIp:10930（请让仪表停在投屏页面）")
        // The blocking probe runs on the receiver thread. Its result reaches the user only through
        // record and `probedSize`.
        receiver.execute {
            try {
                val size = PxcSizeProbe.probe(local, dashIp, packageName)
                record("车机尺寸：${size.width}×${size.height}（在 CarLife / Car+ 的显示设置里填这个值）")
                mutableState.update { it.copy(probedSize = "${size.width}×${size.height}") }
            } catch (error: Exception) {
                record("车机尺寸探测失败：${error.message ?: error.javaClass.simpleName}")
            }
        }
    }

    /** 清除已学习的仪表尺寸，下次连接重新学习。 */
    internal fun clearLearned() {
        // The learned size is kept while a source or output is active, because both may depend on
        // it.
        if (source != null || output != null) return
        LearnedSizes.clear(this)
        mutableState.update {
            it.copy(
                learned = learnedLabel(),
                dashWidth = HondaProfile.profile.width,
                dashHeight = HondaProfile.profile.height,
            )
        }
        record("已清除仪表尺寸记忆，下次连接重新学习")
    }

    /** 清空日志。 */
    internal fun clearLogs() {
        Diagnostics.clear(this)
        mutableState.update { it.copy(logs = emptyList()) }
        record("日志已清空")
    }

    /**
     * 把诊断信息导出成文件并分享。导出在 receiver 线程进行。
     */
    internal fun exportDiagnostics() {
        // The file is written on the receiver thread. Sharing is posted back to main because it
        // starts UI from the application context. Export and share failures are each logged
        // separately.
        receiver.execute {
            runCatching { Diagnostics.export(this) { diagnosticsText() } }
                .onSuccess { file ->
                    record("诊断日志已导出：${file.name}（${file.length() / 1024} KiB）")
                    // 分享回主线程执行。
                    main.post {
                        runCatching { Diagnostics.share(applicationContext, file) }
                            .onFailure { record("分享失败：${it.message ?: it.javaClass.simpleName}") }
                    }
                }
                .onFailure { record("导出失败：${it.message ?: it.javaClass.simpleName}") }
        }
    }

    /**
     * 当前会话状态的文字快照（诊断用）：CarLife、仪表路由、投屏与组件信息。
     */
    internal fun diagnosticsText(): String {
        // This reads one snapshot of state and route. The CarLife port is actively probed only
        // when no source session is running.
        val s = StringBuilder()
        val current = state.value
        val r = route
        val profile = HondaProfile.profile
        s.appendLine("输出: 本田 · ${profile.label()}")
        s.appendLine("已学习尺寸: ${current.learned.ifBlank { "无" }}")
        s.appendLine("CarLife: ${if (current.carLifeRunning) "运行中" else "未运行"} · ${current.source}")
        s.appendLine("CarLife 画布: ${current.width}x${current.height} · 目标帧率 ${current.fps}")
        val routeDesc = if (r == null) "未连接" else
            "${r.iface} ${r.local.hostAddress} → ${r.remote.hostAddress}"
        s.appendLine("仪表路由: $routeDesc · ${current.connection}")
        s.appendLine("投屏: ${current.output} · 运行=${current.outputRunning}")
        s.appendLine(
            "Wi-Fi 路由就绪=${current.wifiReady} · 仪表会话就绪=${current.instrumentReady}"
        )
        source?.let { s.appendLine(it.audioDiagnostics()) }
        s.appendLine(
            "CarLife 端口: " + if (current.carLifeRunning) {
                "会话运行中，跳过主动探测 · 已建链=${current.sourceLinked}"
            } else {
                CarLifeProbe.describe(CarLifeProbe.open(this))
            }
        )
        s.appendLine("CarLife 发送端候选: ${CarLifeAddresses.candidates(this).joinToString("、")}")
        s.appendLine(CarLinkEcosystem.report(this).prependIndent(""))
        val installed = CarLifeSource.installed(this).joinToString("、") {
            "${it.title}(${it.packages.firstOrNull().orEmpty()})"
        }
        s.appendLine("CarLife 组件: ${installed.ifBlank { "未检测到" }}")
        return s.toString()
    }

    internal fun selectCarLifeEngine(value: String) {
        // `&&` binds tighter than `||`, so any value other than "legacy" or "carone" is rejected,
        // and so is every change while a source or output exists.
        if (source != null || output != null || value != "legacy" && value != "carone") return
        mutableState.update { it.copy(carLifeEngine = value) }
        settings.edit().putString("carlife_engine", value).apply()
        record("CarLife 引擎：${if (value == "carone") "CarOne（实验）" else "兼容（默认）"}")
    }

    /** Polls for the sender's address until one answers, the session changes or the deadline passes. */
    private fun awaitSourceHost(session: CarLifeEngine, deadline: Long): String? {
        // The loop probes about every 600 ms. It returns the first address that answers, or null
        // once the session is replaced, the deadline passes or the thread is interrupted (for
        // example, by shutdownNow in onDestroy). A 180-second deadline allows about 300 probes.
        while (source === session && SystemClock.elapsedRealtime() < deadline) {
            CarLifeAddresses.probe(this)?.let { return it }
            try {
                Thread.sleep(600)
            } catch (_: InterruptedException) {
                break
            }
        }
        return null
    }

    internal fun startCarLife(withInstrument: Boolean = false, beforeConnect: () -> Unit = {}) {
        // Only one source session at a time; a second call while one runs does nothing.
        if (source != null) return
        cancelReconnect()
        keepRunning()
        val learned = LearnedSizes.lookup(this)
        // 没有学习过车机尺寸时，申请 CarLife 默认画布。
        val initW = learned?.width ?: CARLIFE_DEFAULT_WIDTH
        val initH = learned?.height ?: CARLIFE_DEFAULT_HEIGHT
        record(
            "向画面源发送端申请画布 ${initW}×${initH}" +
                if (learned != null) "（按已学习的车机尺寸）"
                else "（CarLife 默认；连过仪表后按真实尺寸申请）"
        )
        val session = if (state.value.carLifeEngine == "carone") {
            CarOneSession(initW, initH, state.value.fps)
        } else {
            CarLifeSession(initW, initH, state.value.fps)
        }
        // `source` is set before any receiver work is queued, so the identity checks in start and
        // dispatch accept this session.
        source = session
        autoOutput = withInstrument
        session.attach(previewSurface)
        mutableState.update {
            it.copy(
                carLifeRunning = true,
                sourceReady = false,
                sourceLinked = false,
                source = "在车联 App 里进入「无线连接」…",
                sessionId = it.sessionId + 1,
            )
        }
        // beforeConnect runs on the caller's thread after the state shows a running session and
        // before the blocking start is queued.
        beforeConnect()
        receiver.execute {
            // The session may have been stopped before the executor reached this task.
            if (source !== session) return@execute
            val sender = CarLifeSource.primary(this)
            val title = sender?.title ?: "车联 App"
            record("[SENDER] 等待 $title 监听（最多 3 分钟，可手动打开）")
            session.start()
        }
        // With withInstrument, output is started now or after Wi-Fi connects.
        if (autoOutput) prepareInstrument()
        // Without a picture, ask for a keyframe after 50 s and give up after 4 minutes.
        main.postDelayed({
            if (source === session && !session.hasPicture) receiver.execute { session.requestKeyframe() }
        }, 50_000)
        main.postDelayed({
            if (source === session && !session.hasPicture) {
                finishSource(session, "等待 CarLife 首帧超时，请检查车联 App 版本和界面")
            }
        }, 240_000)
    }

    private fun prepareInstrument() {
        // With a route, output starts at once. Otherwise connectWifi is called, and it starts
        // output on success because autoOutput was set in startCarLife.
        if (route != null) return startOutput()
        mutableState.update {
            it.copy(
                output = if (state.value.connecting) "等待连接仪表" else "正在连接仪表热点",
            )
        }
        record("CarLife 自动输出 · 使用当前 Wi-Fi 仪表热点")
        if (!state.value.connecting) connectWifi()
    }

    internal fun reconnectCarLife(beforeConnect: () -> Unit = {}) {
        val session = source ?: return
        // finishSource clears autoOutput, so its value is saved first and handed to the new
        // session.
        val keepOutput = autoOutput
        finishSource(session, "正在重新连接 CarLife…")
        startCarLife(keepOutput, beforeConnect)
    }

    internal fun stopCarLife() {
        source?.let { finishSource(it, "CarLife 已停止") }
    }

    private fun finishSource(session: CarLifeEngine, message: String) {
        // The identity check makes repeated or stale calls harmless.
        if (source !== session) return
        // `source` is cleared first, so this session's pending dispatch blocks become no-ops.
        // Because stopOutput then finds no source, the instrument decoder is released by
        // session.close rather than by enableInstrument(false).
        source = null
        cancelReconnect()
        autoOutput = false
        stopOutput()
        mutableState.update { it.copy(output = "投屏已停止") }
        session.close()
        mutableState.update {
            it.copy(
                source = message,
                carLifeRunning = false,
                sourceReady = false,
                sourceLinked = false,
            )
        }
        record(message)
        releaseForegroundIfIdle()
    }

    internal fun startOutput() {
        // Output needs a route and a source, and none may already be running.
        val currentRoute = route ?: return
        if (source == null || output != null) return
        autoOutput = true
        // Only the pending task is dropped. reconnectAttempts stays, so a retry that fails again
        // waits longer next time.
        reconnectTask?.let(main::removeCallbacks)
        reconnectTask = null
        keepRunning()
        // Status text reaches the UI on every update but is logged at most once every 10 s. For
        // example, a text at t=0 is logged and sets lastLog to 10 000; one at 4 000 is only shown;
        // one at 10 000 is logged again.
        var lastLog = 0L
        // The last log line containing a failure; a close after it may be retried.
        var failedMessage: String? = null
        // lateinit lets the callbacks below compare against the session they belong to.
        lateinit var session: InstrumentOutput
        session = InstrumentOutput(
            this,
            currentRoute,
            profileFor(),
            preview,
            state.value.outputArea,
            { text ->
                main.post {
                    if (output !== session) return@post
                    mutableState.update { it.copy(output = text) }
                    val now = SystemClock.elapsedRealtime()
                    if (now >= lastLog) {
                        lastLog = now + 10_000
                        record("[OUTPUT] ${text.replace('\n', ' ')}")
                    }
                }
            },
            { text ->
                main.post {
                    if (output === session) {
                        // Any log line containing the failure word is remembered. The close
                        // callback uses it to decide whether a retry is worth trying.
                        if (text.contains("失败")) failedMessage = text
                        record(text)
                    }
                }
            },
            {
                main.post {
                    if (output !== session) return@post
                    // The stop status is the last failure text or a plain "ended" message.
                    // maybeReconnect retries only when a failure text exists.
                    val failed = failedMessage
                    stopOutput(failed ?: "仪表投屏会话已结束")
                    maybeReconnect(failed)
                }
            },
            { width, height, deviceId, learnedName ->
                main.post {
                    if (output !== session) return@post
                    // The first successful picture resets the retry budget and stores the size
                    // under the device id the dashboard reported.
                    reconnectAttempts = 0
                    // Remember the dashboard size under the dashboard's id.
                    LearnedSizes.remember(this, deviceId, learnedName, width, height)
                    mutableState.update {
                        it.copy(
                            instrumentReady = true,
                            dashWidth = width,
                            dashHeight = height,
                            learned = learnedLabel(),
                            connection = "仪表会话已就绪（已发送画面）",
                        )
                    }
                    record("已学习仪表尺寸：${width}×${height}${if (learnedName.isBlank()) "" else " · $learnedName"}")
                }
            },
            { width, height ->
                main.post {
                    if (output !== session) return@post
                    // The dashboard asked for another size; resize the instrument decoder to match.
                    this.source?.setInstrumentSize(width, height)
                    mutableState.update { it.copy(dashWidth = width, dashHeight = height) }
                    record("车机要求画布 ${width}×${height}（出画成功后记忆）")
                }
            },
        )
        output = session
        // Touches on the dashboard go to the CarLife canvas.
        session.touchSink { action, x, y ->
            if (output === session) touch(action, x, y)
        }
        // Start the instrument decoder; it waits for the next keyframe.
        this.source?.enableInstrument(true)
        record(
            "画面：${state.value.width}×${state.value.height}（CarLife）" +
                "→ 仪表 ${state.value.dashWidth}×${state.value.dashHeight} · " +
                when (state.value.scale) {
                    StreamProfile.Scale.FIT -> "适应"
                    StreamProfile.Scale.CROP -> "铺满居中"
                    StreamProfile.Scale.CROP_RIGHT -> "铺满偏右"
                    StreamProfile.Scale.CROP_LEFT -> "铺满偏左"
                    else -> "其它"
                },
        )
        mutableState.update { it.copy(outputRunning = true, output = "等待 CarLife 画面") }
        // run blocks on the sender thread until the output ends; its close callback then runs on
        // main.
        sender.execute { session.run() }
    }

    private fun maybeReconnect(failedMessage: String?) {
        // A retry is bound to the current source and route, and the task later checks both by
        // identity.
        val session = source ?: return
        val currentRoute = route ?: return
        // Retry only after a failure, on the same source and route, at most 5 times
        // with a doubling delay.
        if (failedMessage == null || !autoOutput || reconnectAttempts >= 5 || reconnectTask != null) return
        // The delay doubles per attempt: 1, 2, 4, 8 and 16 s for attempts 0 to 4. The sixth
        // failure finds reconnectAttempts at 5 and stops retrying.
        val delay = 1_000L shl reconnectAttempts
        reconnectAttempts += 1
        record("链路中断，${delay / 1_000} 秒后自动重连（第 $reconnectAttempts/5 次）")
        reconnectTask = Runnable {
            // The task clears its own slot first, so a failure during startOutput can schedule the
            // next retry.
            reconnectTask = null
            if (autoOutput && source === session && route === currentRoute && output == null) startOutput()
        }.also { main.postDelayed(it, delay) }
    }

    private fun cancelReconnect() {
        // Removes any pending retry and resets the attempt count.
        reconnectTask?.let(main::removeCallbacks)
        reconnectTask = null
        reconnectAttempts = 0
    }

    /**
     * Unlike a bare stopOutput, this also clears autoOutput and the retry state, so output stays
     * off until startOutput is called.
     */
    internal fun pauseOutput() { cancelReconnect(); autoOutput = false; stopOutput() }

    private fun stopOutput(status: String = "投屏已停止") {
        val current = output ?: return
        // `output` is cleared before stop, so callbacks posted by the stopping session fail their
        // `output === session` check.
        output = null
        current.stop()
        // Release the instrument decoder together with the output.
        source?.enableInstrument(false)
        mutableState.update {
            it.copy(
                outputRunning = false,
                instrumentReady = false,
                connection = if (it.wifiReady) "Wi-Fi 路由已准备，尚未验证仪表" else it.connection,
                output = status,
            )
        }
        releaseForegroundIfIdle()
    }

    internal fun attachPreview(surface: Surface) {
        // The surface is stored even with no session, so startCarLife can attach it later.
        previewSurface = surface
        source?.let { session ->
            session.attach(surface)
            // A new surface needs a keyframe before it can show a picture, so one is requested on
            // the receiver thread.
            receiver.execute { session.requestFrame() }
        }
    }

    internal fun detachPreview(surface: Surface) {
        // Only the surface currently attached is detached, so a late detach of an old surface
        // cannot clear a newer one.
        if (previewSurface === surface) {
            previewSurface = null
            source?.attach(null)
        }
    }

    /**
     * The x and y inputs are fractions of the canvas. For a 768-wide canvas, x = 0.5 maps to 384,
     * and x = 1.0 maps to 768 and is clamped to 767. NaN, infinite values and touches before the
     * first picture return false.
     */
    internal fun touch(action: Int, x: Float, y: Float): Boolean {
        val session = source ?: return false
        val width = session.canvasWidth
        val height = session.canvasHeight
        if (!session.hasPicture || width <= 0 || height <= 0 || !x.isFinite() || !y.isFinite()) return false
        return session.touch(
            action,
            (x.coerceIn(0f, 1f) * width).toInt().coerceAtMost(width - 1),
            (y.coerceIn(0f, 1f) * height).toInt().coerceAtMost(height - 1),
        )
    }

    internal fun record(message: String) {
        // Blank messages are skipped. The UI list keeps the 30 newest entries, newest first.
        if (message.isBlank()) return
        Log.i(Brand.LOG_TAG, message)
        Diagnostics.append(this, message)
        mutableState.update { it.copy(logs = (listOf(message) + it.logs).take(30)) }
    }

    @SuppressLint("WakelockTimeout", "MissingPermission")
    private fun acquireLinkLocks() {
        runCatching {
            if (wifiLock == null) {
                // Keep Wi-Fi at full performance while the link is up.
                val wifi = applicationContext.getSystemService(WifiManager::class.java)
                wifiLock = wifi?.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "ElvaRia:link")
                    ?.apply {
                    setReferenceCounted(false)
                    acquire()
                }
            }
            if (wakeLock == null) {
                wakeLock = getSystemService(PowerManager::class.java)
                    ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ElvaRia:cast")
                    ?.apply {
                    setReferenceCounted(false)
                    acquire()
                }
            }
            record("已持有 Wi-Fi 高性能锁与部分唤醒锁（防止系统挂起链路）")
        }.onFailure { record("获取链路锁失败：${it.message ?: it.javaClass.simpleName}") }
    }

    /**
     * Each release is wrapped separately so a failure on one lock still lets the other be
     * released.
     */
    private fun releaseLinkLocks() {
        runCatching { wifiLock?.takeIf { it.isHeld }?.release() }
        runCatching { wakeLock?.takeIf { it.isHeld }?.release() }
        wifiLock = null
        wakeLock = null
    }

    /**
     * The notification's content intent opens MainActivity and its action sends STOP back to this
     * service. The locks are taken right after the service enters the foreground.
     */
    private fun keepRunning() {
        if (foreground) return
        // Started, not only bound, so the service outlives its clients.
        startService(Intent(this, ProjectionService::class.java))
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val stop = PendingIntent.getService(
            this, 0, Intent(this, ProjectionService::class.java).setAction(STOP),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_slideshow)
            .setContentTitle("ElvaRia")
            .setContentText("本田本机 CarLife 投屏 · 会话运行中")
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, "停止", stop).build())
            .build()
        startForeground(1, notification)
        foreground = true
        acquireLinkLocks()
    }

    private fun releaseForegroundIfIdle() {
        // The service counts as idle only when there is neither a source nor an output. It then
        // drops the locks and the notification and stops itself.
        if (source == null && output == null && foreground) {
            foreground = false
            releaseLinkLocks()
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    override fun onDestroy() {
        // The generation bump and the callback removal at the end make any pending Wi-Fi
        // callbacks, timers and retries no-ops. Output and source are torn down directly, without
        // finishSource, so no state updates or log lines follow.
        wifiGeneration += 1
        cancelReconnect()
        if (monitoring) runCatching { networks?.unregisterNetworkCallback(networkMonitor) }
        WifiConnector.disconnect()
        releaseLinkLocks()
        output?.stop()
        output = null
        val session = source
        source = null
        session?.close()
        // shutdownNow interrupts a receiver thread sleeping in awaitSourceHost, which makes it
        // return null.
        receiver.shutdownNow()
        sender.shutdown()
        main.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Both engines implement this contract. hasPicture becomes true after the first keyframe that
     * arrives with SPS and PPS; touch relies on it and on the canvas size. enableInstrument
     * creates or releases the dashboard decoder.
     */
    private interface CarLifeEngine {
        val hasPicture: Boolean; val canvasWidth: Int; val canvasHeight: Int
        fun audioDiagnostics(): String
        fun start(); fun requestFrame(); fun requestKeyframe(); fun touch(action: Int, x: Int, y: Int): Boolean
        fun attach(surface: Surface?); fun enableInstrument(enabled: Boolean): Unit; fun setInstrumentSize(width: Int, height: Int)
        fun close()
    }

    /** Default CarLife engine: connects to the sender's candidate addresses. */
    private inner class CarLifeSession(
        width: Int,
        height: Int,
        fps: Int,
    ) : CarLifeLink.Callback, CarLifeEngine, H264Decoder.Listener {
        val link = CarLifeLink(this, width, height, fps)
        private val surfaceDecoder = SurfaceAvcDecoder(main)
        private val audio = CarLifeAudio(this@ProjectionService) { record(it) }
        /**
         * Volatile because it is replaced under the object lock but read without the lock in
         * setInstrumentSize and report.
         */
        @Volatile private var instrumentDecoder: H264Decoder? = null
        /**
         * True right after enableInstrument(true). feedInstrument then drops frames until a
         * keyframe can be sent with SPS and PPS in front.
         */
        private var instrumentWaitingForKey = false
        /**
         * The latest SPS and PPS are kept across frames, because most frames do not carry them.
         */
        private var sps: ByteArray? = null
        private var pps: ByteArray? = null
        private var frameCount = 0L; private var lastReport = 0L
        private var lastRequested = 0L; private var closed = false; private var currentWidth = width; private var currentHeight = height
        private var pts = 0L
        @Volatile override var hasPicture = false
            private set
        override val canvasWidth get() = link.canvasWidth
        override val canvasHeight get() = link.canvasHeight

        override fun audioDiagnostics(): String = audio.diagnostics()
        override fun start() {
            // This runs on the receiver thread. It returns if the session was replaced before the
            // task ran.
            if (source !== this) return
            val candidates = CarLifeAddresses.candidates(this@ProjectionService)
            link.setTargets(candidates)
            record("[CARLIFE] 正式连接候选=${candidates.joinToString("、")}")
            link.connect(180_000)   // wait up to 3 minutes
        }
        override fun requestFrame() = requestKeyframe()
        override fun touch(action: Int, x: Int, y: Int) = link.touch(action, x, y)

        /**
         * sourceLinked is sticky. Once it is true it stays true until finishSource resets it.
         */
        override fun onState(message: String) = dispatch {
            mutableState.update {
                it.copy(
                    source = message,
                    sourceLinked = it.sourceLinked || link.channelsConnected,
                )
            }
            record(message)
        }

        @Synchronized override fun onVideoInit(width: Int, height: Int, framesPerSecond: Int) {
            // A canvas outside 16–3840 by 16–2160 ends the session. For example, 4096×2160 is
            // rejected.
            if (width !in 16..3840 || height !in 16..2160) {
                dispatch { finishSource(this, "收到不支持的 CarLife 画布 ${width}×${height}") }
                return
            }
            currentWidth = width; currentHeight = height
            // Publish the negotiated canvas size.
            dispatch { mutableState.update { it.copy(width = width, height = height) } }
            // Remember the source aspect ratio.
            if (height > 0) {
                settings.edit()
                    .putFloat("carlife_aspect", width.toFloat() / height)
                    .apply()
            }
            val learned = LearnedSizes.lookup(this@ProjectionService)
            // When a learned dashboard size exists and differs from the negotiated canvas, the
            // message adds a hint to set that size on the sender.
            onState(
                "画面源已协商 ${width}×${height} · $framesPerSecond FPS，等待画面" +
                    if (learned != null && (width != learned.width || height != learned.height))
                        "（与车机 ${learned.width}×${learned.height} 不一致：去 智慧车载（Car+）→ 自定义分辨率 填 ${learned.width}×${learned.height}，即可满屏无黑边）"
                    else ""
            )
        }

        @Synchronized override fun onAudio(tts: Boolean, messageId: Int, payload: ByteArray) {
            if (!closed) audio.onFrame(tts, messageId, payload)
        }

        override fun onVideoFrame(avcc: ByteArray, dts: Long) {
            if (closed) return
            try {
                // Frames are converted to Annex-B. NAL types 5, 7 and 8 are the H.264 IDR slice,
                // SPS and PPS.
                val annexB = Avc.annexB(avcc)
                // Strictly increasing presentation time in microseconds from the local clock.
                pts = maxOf(pts + 1L, SystemClock.elapsedRealtimeNanos() / 1_000)
                frameCount++
                val keyFrame = Avc.hasNal(annexB, 5)
                sps = Avc.parameterSet(annexB, 7) ?: sps
                pps = Avc.parameterSet(annexB, 8) ?: pps
                // sourceReady is raised once, at the first keyframe seen after both parameter sets
                // are known.
                if (keyFrame && sps != null && pps != null && !hasPicture) {
                    hasPicture = true
                    dispatch {
                        mutableState.update { it.copy(sourceReady = true) }
                        record("CarLife 已接收首个完整关键帧")
                    }
                }
                surfaceDecoder.feed(annexB, keyFrame, sps, pps, pts, currentWidth, currentHeight)
                feedInstrument(annexB, keyFrame)
                report()
            } catch (error: Exception) { dispatch { finishSource(this, "CarLife 视频格式异常 · ${error.message}") } }
        }
        override fun onClosed(reason: String) = dispatch { finishSource(this, reason) }

        /**
         * The output present when the error arrives is captured. The error is handled only if that
         * same output is still running on main.
         */
        override fun onDecoderError(message: String) {
            val dashboard = output ?: return
            dispatch {
                if (output !== dashboard) return@dispatch
                record(message)
                // While autoOutput is set, the instrument decoder is rebuilt up to two times.
                // After that, or without autoOutput, output is paused so it does not restart by
                // itself.
                if (autoOutput && decoderRecoveries < 2) {
                    decoderRecoveries++
                    record("仪表解码器恢复（第 $decoderRecoveries/2 次），等待新关键帧")
                    enableInstrument(true)
                } else {
                    pauseOutput()
                    mutableState.update {
                        it.copy(output = "仪表解码失败，请重新启动投屏")
                    }
                }
            }
        }

        /**
         * Called for each converted instrument frame; the preview shows the picture headed to the
         * dashboard.
         */
        override fun onBitmap(bitmap: Bitmap) { convertedFrames++; preview.update(bitmap) }

        @Synchronized override fun attach(surface: Surface?) {
            if (!closed) surfaceDecoder.attach(surface)
        }

        override fun setInstrumentSize(width: Int, height: Int) {
            // This reads the volatile field without the lock, so it may act on a decoder that is
            // being replaced.
            instrumentDecoder?.setOutputSize(width, height)
        }

        @Synchronized override fun enableInstrument(enabled: Boolean) {
            // The decoder is built at the current dashboard size. Being synchronized with
            // feedInstrument keeps frames from reaching a decoder that was just released.
            instrumentDecoder?.release()
            instrumentDecoder = if (enabled) {
                H264Decoder(this, state.value.dashWidth, state.value.dashHeight)
            } else null
            // The new decoder starts at the next keyframe, prefixed with SPS/PPS.
            instrumentWaitingForKey = enabled
            preview.clear()
            // Ask for a fresh keyframe.
            if (enabled) receiver.execute { requestFrame() }
        }

        @Synchronized private fun feedInstrument(annexB: ByteArray, keyFrame: Boolean) {
            val decoder = instrumentDecoder ?: return
            var data = annexB
            if (instrumentWaitingForKey) {
                // Until the first keyframe, frames are dropped. That keyframe gets SPS and PPS in
                // front so the new decoder can configure itself from it.
                if (!keyFrame) return
                val codecParameters = sps ?: return
                val pictureParameters = pps ?: return
                data = Avc.join(Avc.join(codecParameters, pictureParameters), data)
                instrumentWaitingForKey = false
            }
            decoder.feed(data, 0, data.size, pts, currentWidth, currentHeight)
        }

        override fun onDecoderReady(width: Int, height: Int) = Unit
        override fun onFrameRendered(count: Long, luminance: Int) = Unit
        /**
         * Requests are skipped once the link is closed.
         */
        override fun requestKeyframe() { if (!link.isClosed) link.requestKeyframe() }

        private var decoderRecoveries = 0
        private var convertedFrames = 0L
        private var lastPerformanceLog = 0L
        private var lastReceived = 0L
        private var lastRendered = 0L

        /**
         * The first call only sets the baseline. After that, stats are computed at most once per
         * second. For example, 30 frames received over 1 500 ms gives 20.0 FPS.
         */
        private fun report() {
            val now = SystemClock.elapsedRealtime()
            if (lastReport == 0L) { lastReport = now; return }
            val elapsed = now - lastReport
            if (elapsed < 1_000) return
            val renderedNow = surfaceDecoder.framesRendered
            val outWidth = surfaceDecoder.width.takeIf { it > 0 } ?: currentWidth
            val outHeight = surfaceDecoder.height.takeIf { it > 0 } ?: currentHeight
            val stats = String.format(
                Locale.ROOT,
                "源画面 %d×%d · 接收 %.1f / 预览 %.1f FPS",
                outWidth, outHeight,
                (frameCount - lastReceived) * 1_000.0 / elapsed,
                (renderedNow - lastRendered) * 1_000.0 / elapsed,
            )
            // The converted-frame count is logged at most every 10 s, and only while an instrument
            // decoder exists.
            if (now - lastPerformanceLog >= 10_000 && instrumentDecoder != null) {
                lastPerformanceLog = now
                record("$stats · 仪表累计转换 $convertedFrames 帧")
            }
            lastReport = now; lastReceived = frameCount; lastRendered = renderedNow
            Log.i("ElvaRiaPreview", "$stats · 解码输入丢帧 ${surfaceDecoder.dropped}")
            dispatch { mutableState.update { it.copy(source = stats, width = outWidth, height = outHeight) } }
            // If the preview decoder needs a keyframe, one is requested at most every 3 s.
            if (surfaceDecoder.needsKeyFrame && now - lastRequested >= 3_000) {
                lastRequested = now
                receiver.execute { requestFrame() }
            }
        }

        /**
         * Blocks run on main only while this session is still `source`, so a finished session
         * cannot change state.
         */
        private fun dispatch(block: () -> Unit) {
            main.post { if (source === this) block() }
        }

        @Synchronized override fun close() {
            // `closed` is set first under the lock, so audio, attach and frame handlers that run
            // afterwards return without using released parts.
            closed = true
            link.stop()
            audio.close()
            surfaceDecoder.closeCodec()
            instrumentDecoder?.release()
            instrumentDecoder = null
            preview.clear()
        }
    }

    /** Experimental CarOne engine over the CarLife+ link. */
    private inner class CarOneSession(
        private val requestedWidth: Int, private val requestedHeight: Int, private val fps: Int,
    ) : CarlifePlusLink.Listener, CarLifeEngine, H264Decoder.Listener {
        private val link = CarlifePlusLink()
        /**
         * These are vars because onRoundEnd replaces both payload decoders at the start of each
         * link round.
         */
        private var mediaPayload = CarLifeAudioPayload(false)
        private var ttsPayload = CarLifeAudioPayload(true)
        /**
         * AvcStream assembles chunk bodies into access units. Its third callback argument is
         * ignored.
         */
        private val frames = AvcStream { accessUnit, timestamp, _ -> onAccessUnit(accessUnit, timestamp) }
        private val surfaceDecoder = SurfaceAvcDecoder(main)
        private val audio = CarLifeAudio(this@ProjectionService) { record(it) }
        @Volatile private var instrumentDecoder: H264Decoder? = null
        private var instrumentWaitingForKey = false
        private var sps: ByteArray? = null
        private var pps: ByteArray? = null
        private var frameCount = 0L; private var lastReport = 0L
        private var lastRequested = 0L; private var closed = false; private var currentWidth = requestedWidth; private var currentHeight = requestedHeight
        private var decoderRecoveries = 0; private var convertedFrames = 0L; private var lastPerformanceLog = 0L
        private var lastReceived = 0L; private var lastRendered = 0L; private var lastState = ""
        private var pts = 0L
        @Volatile override var hasPicture = false
            private set
        /**
         * While no peer size has arrived, or if a stored size is not positive, touch scaling uses
         * the requested size.
         */
        override val canvasWidth get() = currentWidth.takeIf { it > 0 } ?: requestedWidth
        override val canvasHeight get() = currentHeight.takeIf { it > 0 } ?: requestedHeight

        init {
            // Screen size, first-frame mode and listener are set before start is called.
            link.setCarScreen(requestedWidth, requestedHeight)
            link.setFirstFrame(CarlifePlusLink.FirstFrame.HANDSHAKE); link.setListener(this)
        }

        override fun audioDiagnostics(): String = audio.diagnostics()
        override fun start() {
            // This runs on the receiver thread and blocks for up to 3 minutes. On timeout the
            // session is finished through dispatch. After the wait it returns if it was replaced.
            val sender = awaitSourceHost(
                this,
                SystemClock.elapsedRealtime() + 180_000,  // wait up to 3 minutes for the sender
            ) ?: return dispatch { finishSource(this, "等待车联监听超时") }
            if (source !== this) return
            link.setTarget(sender, 3_000)
            record("[CARLIFE] 发送端地址=$sender")
            link.start()
        }

        override fun onFrame(frame: CarlifeFrame) {
            if (closed) return
            // Audio frames are decoded with the link's session key and the right per-channel
            // decoder, then handed to audio. Among video frames only MSG_VIDEO_CHUNK is used, and
            // other channels are ignored.
            if (frame.channel == CarlifeChannel.MEDIA || frame.channel == CarlifeChannel.TTS) {
                val payloadCodec = if (frame.channel == CarlifeChannel.TTS) ttsPayload else mediaPayload
                val samples = payloadCodec.decode(frame.messageId, frame.body, link.sessionKey())
                audio.onFrame(frame.channel == CarlifeChannel.TTS, frame.messageId, samples)
                return
            }
            if (frame.channel != CarlifeChannel.VIDEO || frame.messageId != CarlifeChannel.MSG_VIDEO_CHUNK) return
            try { frames.feed(frame.body, frame.timestamp) } catch (_: Exception) { /* malformed data is skipped */ }
        }

        override fun onState(text: String, connected: Int, total: Int) {
            val status = "$text（$connected/$total）"
            // Repeated identical status text is dropped. sourceLinked is true only when every
            // channel is connected: 2/2 gives true, 1/2 false and 0/0 false.
            if (status == lastState) return
            lastState = status
            dispatch {
                mutableState.update {
                    it.copy(
                        source = status,
                        sourceLinked = connected == total && total > 0,
                    )
                }
                record("[CarOne] $text")
            }
        }
        override fun onNeedCarPlus(round: Int, attempt: Int) = dispatch {
            record("[CarOne] 车联端口未监听（第 $attempt 次）：请打开车联 App 并进入无线连接")
        }
        override fun onRoundEnd(round: Int, reason: String) {
            // Each round starts with fresh audio payload decoders.
            mediaPayload = CarLifeAudioPayload(false)
            ttsPayload = CarLifeAudioPayload(true)
            audio.reset()
            dispatch {
                record("[CarOne] 第 $round 轮结束：$reason")
            }
        }

        override fun onPeerSize(width: Int, height: Int) {
            // An out-of-range peer size is silently ignored here, whereas CarLifeSession ends the
            // session in that case.
            if (width !in 16..3840 || height !in 16..2160) return
            currentWidth = width; currentHeight = height
            dispatch { mutableState.update { it.copy(width = width, height = height) } }
            if (height > 0) settings.edit().putFloat("carlife_aspect", width.toFloat() / height).apply()
        }

        override fun onPeerProfile(width: Int, height: Int) = Unit

        /**
         * The flow matches CarLifeSession.onVideoFrame: Annex-B conversion, local-clock pts,
         * tracking of SPS and PPS, then the preview decoder and the instrument decoder.
         */
        private fun onAccessUnit(annexB: ByteArray, timestamp: Long) {
            if (closed) return
            try {
                // Presentation time comes from the local clock; the frame timestamp is not used.
                val normalized = Avc.annexB(annexB)
                pts = maxOf(pts + 1L, SystemClock.elapsedRealtimeNanos() / 1_000)
                frameCount++
                val keyFrame = Avc.hasNal(normalized, 5)
                sps = Avc.parameterSet(normalized, 7) ?: sps
                pps = Avc.parameterSet(normalized, 8) ?: pps
                if (keyFrame && sps != null && pps != null && !hasPicture) {
                    hasPicture = true
                    dispatch {
                        mutableState.update { it.copy(sourceReady = true) }
                        record("CarOne 已接收首个完整关键帧")
                    }
                }
                surfaceDecoder.feed(normalized, keyFrame, sps, pps, pts, currentWidth, currentHeight)
                feedInstrument(normalized, keyFrame)
                report()
            } catch (error: Exception) { dispatch { finishSource(this, "CarOne 视频格式异常 · ${error.message}") } }
        }

        /**
         * Recovery works the same way as in CarLifeSession: up to two decoder rebuilds while
         * autoOutput is set, then output is paused.
         */
        override fun onDecoderError(message: String) {
            val dashboard = output ?: return
            dispatch {
                if (output !== dashboard) return@dispatch
                record(message)
                if (autoOutput && decoderRecoveries < 2) {
                    decoderRecoveries++
                    record("仪表解码器恢复（第 $decoderRecoveries/2 次），等待新关键帧")
                    enableInstrument(true)
                } else {
                    pauseOutput()
                    mutableState.update {
                        it.copy(output = "仪表解码失败，请重新启动投屏")
                    }
                }
            }
        }

        override fun onDecoderReady(width: Int, height: Int) = Unit
        override fun onFrameRendered(count: Long, luminance: Int) = Unit
        override fun onBitmap(bitmap: Bitmap) { convertedFrames++; preview.update(bitmap) }
        @Synchronized override fun attach(surface: Surface?) { if (!closed) surfaceDecoder.attach(surface) }
        override fun requestFrame() = requestKeyframe()
        override fun setInstrumentSize(width: Int, height: Int) = instrumentDecoder?.setOutputSize(width, height) ?: Unit
        /**
         * This engine asks for a keyframe by resending the encoder size, and only while the link
         * runs.
         */
        override fun requestKeyframe() { if (link.isRunning) link.resendEncoderSize() }
        /**
         * Same contract as CarLifeSession: rebuild or release under the lock, wait for the next
         * keyframe, clear the preview and ask for a fresh keyframe.
         */
        @Synchronized override fun enableInstrument(enabled: Boolean) {
            instrumentDecoder?.release()
            instrumentDecoder = if (enabled) {
                H264Decoder(this, state.value.dashWidth, state.value.dashHeight)
            } else null
            instrumentWaitingForKey = enabled
            preview.clear()
            if (enabled) receiver.execute { requestFrame() }
        }

        /**
         * Drops frames until a keyframe, then sends SPS and PPS before it.
         */
        @Synchronized private fun feedInstrument(annexB: ByteArray, keyFrame: Boolean) {
            val decoder = instrumentDecoder ?: return
            var data = annexB
            if (instrumentWaitingForKey) {
                if (!keyFrame) return
                val codecParameters = sps ?: return
                val pictureParameters = pps ?: return
                data = Avc.join(Avc.join(codecParameters, pictureParameters), data)
                instrumentWaitingForKey = false
            }
            decoder.feed(data, 0, data.size, pts, currentWidth, currentHeight)
        }
        /**
         * Same one-second rate window as CarLifeSession.report, logged with a CarOne tag.
         */
        private fun report() {
            val now = SystemClock.elapsedRealtime(); if (lastReport == 0L) { lastReport = now; return }
            val elapsed = now - lastReport; if (elapsed < 1_000) return
            val renderedNow = surfaceDecoder.framesRendered
            val outWidth = surfaceDecoder.width.takeIf { it > 0 } ?: currentWidth
            val outHeight = surfaceDecoder.height.takeIf { it > 0 } ?: currentHeight
            val stats = String.format(
                Locale.ROOT,
                "源画面 %d×%d · 接收 %.1f / 预览 %.1f FPS",
                outWidth, outHeight,
                (frameCount - lastReceived) * 1_000.0 / elapsed,
                (renderedNow - lastRendered) * 1_000.0 / elapsed,
            )
            if (now - lastPerformanceLog >= 10_000 && instrumentDecoder != null) {
                lastPerformanceLog = now
                record("$stats · 仪表累计转换 $convertedFrames 帧")
            }
            lastReport = now; lastReceived = frameCount; lastRendered = renderedNow; Log.i("ElvaRiaPreview", "[CarOne] $stats")
            dispatch { mutableState.update { it.copy(source = stats, width = outWidth, height = outHeight) } }
            if (surfaceDecoder.needsKeyFrame && now - lastRequested >= 3_000) {
                lastRequested = now
                receiver.execute { requestFrame() }
            }
        }
        /**
         * Runs the block on main only while this session is still the active `source`.
         */
        private fun dispatch(block: () -> Unit) {
            main.post { if (source === this) block() }
        }
        @Synchronized override fun touch(action: Int, x: Int, y: Int): Boolean {
            // Touch is refused after close or while the link is down. DOWN and UP map to their own
            // message ids, and any other action is sent as a move. Negative coordinates are
            // clamped to zero.
            if (closed || !link.isRunning) return false
            // Touch message ids for down, up and move.
            val code = when (action) { CarlifeTouch.ACTION_DOWN -> CarlifeTouch.MSG_DOWN; CarlifeTouch.ACTION_UP -> CarlifeTouch.MSG_UP; else -> CarlifeTouch.MSG_MOVE }
            return link.sendTouch(code, CarlifeTouch.body(x.coerceAtLeast(0), y.coerceAtLeast(0)))
        }
        @Synchronized override fun close() {
            // Besides what CarLifeSession.close releases, this also clears AvcStream's partial
            // data.
            closed = true
            link.stop()
            audio.close()
            frames.reset()
            surfaceDecoder.closeCodec()
            instrumentDecoder?.release()
            instrumentDecoder = null
            preview.clear()
        }
    }

    companion object {
        /**
         * CHANNEL is the notification channel id used in onCreate and keepRunning. STOP is the
         * intent action the notification's stop button sends to onStartCommand.
         */
        private const val CHANNEL = "projection"
        private const val STOP = "com.elvaria.app.STOP_PROJECTION"
        // CarLife 默认画布：没有学习过仪表尺寸时申请它。
        const val CARLIFE_DEFAULT_WIDTH = 768
        const val CARLIFE_DEFAULT_HEIGHT = 432
    }
}
