package com.elvaria.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: starts ElvaRia the way Android does (ProjectionService bound by the real
 * MainActivity) under Robolectric, prints the texts of its first screen and writes them and a
 * screenshot to target/elvaria-start.txt and target/elvaria-start.png.
 * Run: mvn -pl elvaria test -Dtest=ElvariaStart
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ElvariaStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val service = bindableService()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            val texts = compose.onAllNodesWithText("", substring = true, useUnmergedTree = true).fetchSemanticsNodes()
                .flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }
            val target = File(System.getProperty("user.dir"), "target").apply { mkdirs() }
            File(target, "elvaria-start.txt").writeText(texts.joinToString("\n", postfix = "\n"))
            println("ElvaRia first screen:\n" + texts.joinToString("\n"))
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(shot))
                File(target, "elvaria-start.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screenshot: " + File(target, "elvaria-start.png"))
        }
        service.destroy()
    }
}
