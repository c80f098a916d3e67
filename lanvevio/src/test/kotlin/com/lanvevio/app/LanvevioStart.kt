/*
 * Launches MainActivity with no active network, collects every text and content description on the
 * first screen, and saves a PNG of the window. The offline rule has order 0, so the network is
 * gone before the order-1 Compose rule starts the activity.
 */
package com.lanvevio.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Starts the phone app the way its launcher does: run with `mvn -pl lanvevio test -Dtest=LanvevioStart`.
 *  Prints the texts of the first screen and writes target/lanvevio-start.png. Offline: no map tiles. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LanvevioStart {
    @get:Rule(order = 0)
    val offline = object : ExternalResource() {
        override fun before() {
            val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ConnectivityManager::class.java)
            shadowOf(cm).setActiveNetworkInfo(null)
        }
    }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        rule.waitForIdle()
        val texts = mutableListOf<String>()
        // Walks the unmerged tree depth first, so the texts of merged children are listed one by
        // one; content descriptions are shown in brackets.
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
            n.config.getOrNull(SemanticsProperties.ContentDescription)?.forEach { texts += "[$it]" }
            n.children.forEach(::walk)
        }
        walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        println("First screen of ${rule.activity.javaClass.name}:")
        texts.forEach { println("  $it") }
        // The path is relative to the working directory.
        val png = File("target/lanvevio-start.png")
        val root = rule.activity.window.decorView
        // The bitmap takes the size of the laid-out decor view.
        val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // Drawn on the UI thread, where the views must be touched.
        rule.runOnUiThread { root.draw(Canvas(bmp)) }
        png.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${png.absolutePath}")
    }
}
