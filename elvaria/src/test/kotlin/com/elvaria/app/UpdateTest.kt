/*
 * Drives the app's update check, download and install flow under Robolectric against
 * ReleaseServer. MainRun launches MainActivity beside the bound service and tears both down.
 * publish puts a release on the server and registers its APK's package info and signer with the
 * shadow package manager. Each test taps through the settings screen and asserts on visible text
 * and on the activities started. Setup must redirect HTTPS and the fetch preferences before
 * MainRun is built, because MainRun launches the activity as soon as it is constructed.
 */
package com.elvaria.app

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.core.content.FileProvider
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.util.jar.JarFile
import javax.net.ssl.HttpsURLConnection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** MainActivity bound to the real ProjectionService ([bindableService]); [close] ends both. */
class MainRun : AutoCloseable {
    /**
     * The cache is cleared before launch so FileProvider resolves its roots from this run's data
     * directory rather than from an earlier test's.
     */
    private val service = bindableService().also { forgetFileProviderRoots() }
    val scenario: ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java)

    /** Answers the activity's permission request as the user would; returns what it asked for. */
    fun answerPermissions(granted: Boolean): List<String> {
        var asked = emptyList<String>()
        // onActivity runs its block on the main thread and returns only after it finishes, so
        // asked is already filled when it is returned.
        scenario.onActivity { activity ->
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            val names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
            // Granting in the shadow app before delivering the result keeps later permission
            // checks consistent with the answer.
            if (granted) shadowOf(app).grantPermissions(*names)
            val results = IntArray(names.size) { if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
            asked = names.toList()
        }
        return asked
    }

    override fun close() {
        scenario.close()
        service.destroy()
        // Drains tasks still queued on the main looper after teardown so none of them runs during
        // the next test.
        shadowOf(Looper.getMainLooper()).runToEndOfTasks()
        forgetFileProviderRoots()
    }

    /** FileProvider caches its roots (this test's data dir) statically, which Robolectric does not reset. */
    private fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}

/**
 * Waits up to 20 seconds for any node whose text contains text, and fails the test on timeout.
 */
fun ComposeTestRule.waitForText(text: String) =
    waitUntil(20_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val releases = ReleaseServer()
    private lateinit var run: MainRun

    /**
     * Runs before MainRun exists. HTTPS connections accept the server's certificate, and the fetch
     * preferences turn acceleration on with the server's base as last_prefix.
     */
    @Before fun pointAtStandIn() {
        HttpsURLConnection.setDefaultSSLSocketFactory(releases.ssl.socketFactory)
        app.getSharedPreferences("github_fetch", 0).edit()
            .putBoolean("accelerate", true).putString("last_prefix", releases.base).apply()
        run = MainRun()
    }

    @After fun close() { run.close(); releases.close() }

    /** Publishes a release and gives its APK's size; the phone reads the APK's package and signer (Robolectric's parser reads no signatures). */
    private fun publish(version: String, build: Int, notes: String, served: (ByteArray) -> ByteArray = { it }): Long {
        val apk = releases.publish(version, build, notes, served = served)
        val info = app.packageManager.getPackageArchiveInfo(apk.path, 0)!!
        info.signatures = JarFile(apk).use { jar ->
            val entry = jar.getJarEntry("AndroidManifest.xml")
            // A jar entry's certificates are available only after its stream has been read to the
            // end, so the bytes are read and then dropped.
            jar.getInputStream(entry).readBytes()
            entry.certificates.map { Signature(it.encoded) }.toTypedArray()
        }
        // The same info is registered under the cache path the tests check for the download, and
        // the installed package gets the same signatures so the signers compare equal.
        shadowOf(app.packageManager).setPackageArchiveInfo(File(app.cacheDir, "updates/ElvaRia-$version.apk").path, info)
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = info.signatures
        // Returns the published APK's length, which mismatchedDownloadIsRefused uses as the
        // expected byte count.
        return apk.length()
    }

    /** The activities started since last asked, as "action data". */
    private fun started() = generateSequence { shadowOf(app).nextStartedActivity }
        .map { listOfNotNull(it.action, it.dataString).joinToString(" ") }.toList()

    private fun checkNow() {
        rule.onNodeWithText("设置").performClick()
        rule.onNodeWithText("检查更新").performScrollTo().performClick()
    }

    @Test fun newerReleaseDownloadsAndStartsTheInstaller() {
        publish("0.9.11", 77, "扫码连接更稳")
        checkNow()
        rule.waitForText("发现新版本")
        rule.onNodeWithText("扫码连接更稳").assertExists()
        rule.onNodeWithText("发布详情").performClick()
        rule.onNodeWithText("下载并安装").performClick()
        rule.waitForText("已下载，等待安装权限")
        rule.onNodeWithText("更新到 0.9.11").assertExists()
        // Without install permission, the only activity started is the screen for allowing
        // installs from this package.
        assertEquals(listOf("${Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES} package:com.elvaria.app"), started())

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        rule.onNodeWithText("立即安装").performClick()
        // Once installs are allowed, the download is opened with ACTION_VIEW through the
        // FileProvider content URI, not a file path.
        assertEquals(listOf("${Intent.ACTION_VIEW} content://com.elvaria.app.fileprovider/updates/ElvaRia-0.9.11.apk"), started())
        rule.onNodeWithText("立即安装").assertDoesNotExist()
    }

    @Test fun upToDateAndIgnoredReleasesStayQuiet() {
        publish("0.9.10", 76, "当前版本")
        checkNow()
        rule.waitForText("已是最新版本")
        rule.onNodeWithText("现在更新").assertDoesNotExist()
        rule.onNodeWithText("下次再说").performClick()

        publish("0.9.11", 77, "扫码连接更稳")
        checkNow()
        rule.waitForText("发现新版本")
        rule.onNodeWithText("此版本不再提醒").performClick()

        // Zeroing next_check makes a check due again. Moving through CREATED back to RESUMED gives
        // the activity a fresh resume.
        app.getSharedPreferences("android_updates", 0).edit().putLong("next_check", 0).apply()
        run.scenario.moveToState(Lifecycle.State.CREATED).moveToState(Lifecycle.State.RESUMED)
        // Polls, idling compose each time, until isDue turns false. This shows the check ran
        // before the test asserts that the ignored version raises no prompt.
        rule.waitUntil(20_000) { rule.waitForIdle(); !AndroidUpdates.isDue(app) }
        rule.waitForIdle()
        rule.onNodeWithText("发现新版本").assertDoesNotExist()
    }

    @Test fun accelerationOffGoesStraightToGitHub() {
        rule.onNodeWithText("设置").performClick()
        rule.onNode(isToggleable() and hasAnySibling(hasText("GitHub 加速"))).performScrollTo().performClick()
        val url = "https://api.github.com/repos/elvaria/app/releases/latest"
        // With acceleration toggled off, candidates holds only the direct API URL.
        assertEquals(listOf(url), GithubFetch.candidates(app, url))
    }

    @Test fun mismatchedDownloadIsRefused() {
        // Zeroing the first served byte keeps the length but changes the sha256, so the hash check
        // must fail.
        val size = publish("0.9.11", 77, "扫码连接更稳") { it.copyOf().apply { this[0] = 0 } }
        checkNow()
        rule.waitForText("发现新版本")
        rule.onNodeWithText("现在更新").performClick()
        rule.waitForText("校验失败：sha256 与清单不一致")

        // The retry keeps the release the phone was told of; half of a newly built APK comes down.
        val got = releases.publish("0.9.11", 77, "扫码连接更稳") { it.copyOf(it.size / 2) }.length() / 2
        rule.onNodeWithText("重试").performClick()
        // The expected total is size, the first release's length, so the retry is checked against
        // the release first announced.
        rule.waitForText("下载不完整：$got / $size 字节")
        assertEquals(emptyList<String>(), started())
        // A refused download starts no installer and leaves no APK in the updates cache.
        assertFalse(File(app.cacheDir, "updates/ElvaRia-0.9.11.apk").exists())
    }
}
