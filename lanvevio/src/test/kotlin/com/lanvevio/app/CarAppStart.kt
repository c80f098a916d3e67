/*
 * Runs the car session end to end under Robolectric with native graphics, feeds 70 seconds of
 * speed, fuel and position through FakeCarHardware, then dumps what the driver would see. The
 * session and the TestCarContext are moved through lifecycle states together, and all timing comes
 * from idling the main looper rather than from real waiting. The text dump joins DashState's
 * formatted values with the rows of the top screen's list panel. The image comes from drawing
 * DashRenderer once onto an 800×480 bitmap.
 */
package com.lanvevio.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import android.os.Looper
import androidx.car.app.HandshakeInfo
import androidx.car.app.ScreenManager
import androidx.car.app.hardware.CarHardwareManager
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.navigation.model.MapWithContentTemplate
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestCarContext
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.lanvevio.app.stubs.FakeCarConnection
import com.lanvevio.app.stubs.FakeCarHardware
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: starts the car app the way Android Auto does (DashCarAppService's session in the
 * car host's stand-in, app-testing's TestCarContext, with FakeCarHardware as the car), drives
 * for a minute, prints the dashboard panel and writes it and a frame of the dashboard drawing
 * to target/lanvevio-car-start.txt and target/lanvevio-car-start.png.
 * Run: mvn -pl lanvevio test -Dtest=CarAppStart
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CarAppStart {
    @Test fun start() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Grants the dashboard's permissions before the session exists, so the screens it creates
        // find them already held.
        shadowOf(app).grantPermissions(*DashScreen.PERMISSIONS.toTypedArray())
        // Installed before the session is created, so the session is built with the fake
        // connection in place.
        FakeCarConnection.install()
        val car = FakeCarHardware()
        val ctx = TestCarContext.createCarContext(app)
        // The handshake sets the car API level the app sees to 7 and gives the host package the
        // session reports.
        ctx.updateHandshakeInfo(HandshakeInfo("com.google.android.projection.gearhead", 7))
        // Car hardware requests from the session are answered by the fake car, which the loop
        // below feeds.
        ctx.overrideCarService(CarHardwareManager::class.java, car)
        val session = SessionController(Robolectric.setupService(DashCarAppService::class.java).onCreateSession(), ctx, android.content.Intent())
        // The car context's lifecycle moves along with the session's, because the screens follow
        // the context; moving only the session would leave them short of resumed.
        ctx.lifecycleOwner.registry.currentState = Lifecycle.State.RESUMED
        session.moveToState(Lifecycle.State.RESUMED)
        // Each of the 70 rounds reports 22 m/s and steps latitude by 0.0002°, about 22 m, so
        // position and speed agree; idling the looper for one second then lets the app's timers
        // run as if that second had passed.
        repeat(70) {
            car.speed(22f); car.energy(46f, 310_000f, false); car.location(12.9716 + it * 0.0002, 77.5946, 22f, 0f)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
        val top = ctx.getCarService(ScreenManager::class.java).top
        // The top screen must return a map template whose content is a list, or the casts throw;
        // each row becomes its title and texts joined by a dot.
        val panel = ((top.onGetTemplate() as MapWithContentTemplate).contentTemplate as ListTemplate).singleList!!.items
            .map { r -> (listOf((r as Row).title) + r.texts).joinToString(" · ") }
        // Header lines give the top screen's class, the test mode state and DashState's speed,
        // fuel and trip texts, followed by the panel rows.
        val texts = listOf("Screen: ${top.javaClass.simpleName}", "Mode: ${TestMode.state}",
            "Speed: ${DashState.speedText()}", "Fuel: ${DashState.fuelText()}", "Trip: ${DashState.tripText()}") + panel
        // Outputs go under target in the working directory, which is created if it is absent.
        val target = File(System.getProperty("user.dir"), "target").apply { mkdirs() }
        File(target, "lanvevio-car-start.txt").writeText(texts.joinToString("\n", postfix = "\n"))
        println("Car dashboard:\n" + texts.joinToString("\n"))
        val frame = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)
        // Draws one dashboard frame straight onto the 800×480 bitmap, apart from any surface the
        // session holds.
        DashRenderer(ctx) { true }.render(Canvas(frame), RectF(0f, 0f, 800f, 480f), 160)
        File(target, "lanvevio-car-start.png").outputStream().use { frame.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Dashboard frame: " + File(target, "lanvevio-car-start.png"))
        // Destroys the context and the session together, so the session's work shuts down at the
        // end of the run.
        ctx.lifecycleOwner.registry.currentState = Lifecycle.State.DESTROYED
        session.moveToState(Lifecycle.State.DESTROYED)
    }
}
