/*
 * Drives MainActivity's Compose screens for the fuel log, backups, CSV export and import, settings
 * and diagnostics under Robolectric, checking results on screen and in TripDb, preferences and
 * written files. A rule chain resets app singletons, then creates a temporary folder, then starts
 * the activity, and after each test it drains the main looper. System file pickers are answered by
 * taking the activity's pending start-for-result request and returning a file URI, so exports and
 * imports write and read real files in the temporary folder. Helpers scroll the list by item key
 * and act through semantics actions instead of touches.
 */
package com.lanvevio.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.Process
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasScrollToKeyAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToKey
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.lanvevio.app.data.Backup
import com.lanvevio.app.data.TripDb
import com.lanvevio.app.stubs.FolderDocuments
import java.io.File
import java.util.zip.ZipFile
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class FuelSettingsTest {
    // Effects resume on the test thread, as the app's coroutines resume on the main thread.
    private val rule = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())
    /**
     * Holds exported CSVs and backups; it is deleted after each test.
     */
    private val tmp = TemporaryFolder()
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    /**
     * Looked up at each use, because closeShared drops the previous shared handle.
     */
    private val db get() = TripDb.get(ctx)

    // Singletons outlive Robolectric's per-test app: point them at this test's files before the
    // activity starts. After the rule has closed it, let Compose finish its main-thread work
    // (RECIPE pitfall 7).
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() {
                // This rule is outermost, so the resets run before the temporary folder and the
                // activity exist.
                TripDb.closeShared(); DashState.reload(ctx); CarCatalog.select(null); CarCatalog.setCurrency(null)
                // Drains pending main-looper tasks after the test, also when it fails.
                try { base.evaluate() } finally { shadowOf(Looper.getMainLooper()).runToEndOfTasks() }
            }
        }
    }).around(tmp).around(rule)

    /**
     * Waits up to 10 s.
     */
    private fun until(cond: () -> Boolean) = rule.waitUntil(10_000, cond)
    /**
     * substring lets the text match only part of a node's text.
     */
    private fun waitFor(text: String, substring: Boolean = false) =
        until { rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Tabs are matched as selectable nodes, so the same text elsewhere on screen is not the one
     * tapped.
     */
    private fun tab(label: String) = rule.onNode(hasText(label) and isSelectable()).performClick()
    /** Sets a text field's text the way the keyboard would, without focusing it. */
    private fun type(label: String, text: String) =
        rule.onNodeWithText(label).performSemanticsAction(SemanticsActions.SetText) { it(AnnotatedString(text)) }
    /** Scrolls the screen's list to the item with [key]. */
    private fun show(key: Any) = rule.onAllNodes(hasScrollToKeyAction()).onFirst().performScrollToKey(key)
    /** Brings the item into the list's view and taps it (the floating bar may cover it on screen). */
    private fun click(text: String, key: Any) {
        show(key)
        waitFor(text)
        rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Answers the system picker the screen just opened with [uri], as the user would. */
    private fun answerPicker(uri: Uri) {
        // Idles first so the screen has already launched its picker request.
        rule.waitForIdle()
        val a = shadowOf(rule.activity)
        // Takes the pending start-for-result request and replies with its own intent, so the
        // result reaches the launcher that asked.
        val request = a.nextStartedActivityForResult
        a.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
        rule.waitForIdle()
    }

    /**
     * Percentages and position are fixed; the tests vary only the time, the amounts and the
     * full-tank flag.
     */
    private fun fill(t: Long, litres: Double?, price: Double?, cost: Double?, full: Boolean) =
        TripDb.Fill(tMs = t, litres = litres, pricePerL = price, cost = cost, fullTank = full, auto = false,
            pctBefore = 20f, pctAfter = 90f, lat = 12.5, lon = 77.25)

    @Test
    fun addEditDeleteFill() {
        tab("Fuel")
        // The "actions" key is the list item that holds the add and CSV buttons.
        click("Add fill-up", "actions")
        type("Litres", "40")
        type("Total cost", "60")
        rule.onNodeWithText("Save").performClick()
        waitFor("40.0 L · ₹60")
        // The price is worked out from total and litres; the summary counts the fill.
        assertEquals(1.5, db.fills().single().pricePerL!!, 1e-9)
        rule.onNodeWithText("₹1.50/L", substring = true).assertExists()
        rule.onNodeWithText("₹60").assertExists()

        // The amounts carry the app's currency; litres and price alone give the total.
        click("40.0 L · ₹60", 1L)
        rule.onNode(hasText("Total cost") and hasText("₹")).assertExists()
        type("Litres", "30")
        type("Price per litre", "104.50")
        // A blank total is computed: 30 L × 104.50 = 3135.
        type("Total cost", " ")
        rule.onNodeWithText("Save").performClick()
        until { db.fills().single().litres == 30.0 }
        assertEquals(3135.0, db.fills().single().cost!!, 1e-9)
        // The total is shown with a thousands separator.
        waitFor("30.0 L · ₹3,135")
        rule.onNodeWithText("Add price").assertDoesNotExist()

        click("30.0 L · ₹3,135", 1L)
        rule.onNodeWithText("Delete").performSemanticsAction(SemanticsActions.OnClick)
        // Done once the database is empty and no node shows the text "Fill-up".
        until { db.fills().isEmpty() && rule.onAllNodesWithText("Fill-up").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun fuelCsvExportThenImportIntoEmptyLog() {
        // A whole-minute time; the end compares exact times after the CSV round trip.
        val t0 = 1_700_000_040_000L - 1_700_000_040_000L % 60_000
        // One full fill with every amount and one automatic partial fill a day later with only a
        // cost, so missing values and the auto flag go through the CSV as well.
        val fills = listOf(fill(t0, 40.0, 1.5, 60.0, true), fill(t0 + 86_400_000, null, null, 25.5, false).copy(auto = true))
        // Inserts copies, leaving the list's id 0 values for the final comparison.
        fills.forEach { db.insertFill(it.copy()) }
        tab("Fuel")
        val csv = File(tmp.root, "fuel.csv")
        click("Export CSV", "actions")
        answerPicker(Uri.fromFile(csv))
        // A header line plus one line per fill.
        until { csv.exists() && csv.readLines().size == 3 }

        // Empties the log straight in the database, leaving the CSV in place.
        db.writableDatabase.delete("fills", null, null)
        click("Import CSV", "actions")
        answerPicker(Uri.fromFile(csv))
        until { db.fills().size == 2 }
        // Ids are zeroed before comparing, since the import assigns new ones.
        assertEquals(fills, db.fills().sortedBy { it.tMs }.map { it.copy(id = 0) })
    }

    @Test
    fun backupNowThenRestoreOnEmptiedApp() {
        db.insertTrip(TripDb.Trip(startMs = 1_700_000_000_000L, endMs = 1_700_000_600_000L, distanceM = 8000.0))
        ctx.getSharedPreferences("car", 0).edit().putString("currency", "€").commit()
        ctx.getSharedPreferences("break", 0).edit().putInt("intervalMin", 90).commit()
        tab("More")
        val zip = File(tmp.newFolder("backups"), "backup.zip")
        // Back up now writes to the file the picker returns.
        click("Back up now", "backup")
        answerPicker(Uri.fromFile(zip))
        until { Backup.lastBackupAt(ctx) != 0L }
        assertEquals(setOf("trips.db", "settings.json", "info.json"),
            ZipFile(zip).use { z -> z.entries().toList().map { it.name }.toSet() })

        // Closes the shared handle before deleting the file; the next db use opens an empty
        // database, as the assertion shows.
        TripDb.closeShared()
        ctx.deleteDatabase("trips.db")
        listOf("car", "break").forEach { ctx.getSharedPreferences(it, 0).edit().clear().commit() }
        assertTrue(db.trips().isEmpty())

        click("Restore from backup…", "backup")
        answerPicker(Uri.fromFile(zip))
        // The restore prompt states what the backup holds before the user confirms.
        waitFor("1 trips and 0 fill-ups", substring = true)
        rule.onNodeWithText("Restore").performClick()
        // Restore ends by killing the process; Robolectric records the kill and the test keeps
        // running.
        until { ShadowProcess.wasKilled(Process.myPid()) }
        assertEquals(8000.0, db.trips().single().distanceM, 1e-9)
        assertEquals("€", ctx.getSharedPreferences("car", 0).getString("currency", null))
        assertEquals(90, ctx.getSharedPreferences("break", 0).getInt("intervalMin", 0))
        // Drains every started activity, looking for a relaunch of MainActivity.
        assertTrue(generateSequence { shadowOf(rule.activity).nextStartedActivity }
            .any { it.component?.className == MainActivity::class.java.name })
    }

    @Test
    fun chosenFolderGetsTheFirstDailyBackup() {
        val folder = tmp.newFolder("daily")
        tab("More")
        click("Choose folder for daily backups", "backup")
        // The picker answers with a folder URI registered for the temporary folder.
        answerPicker(FolderDocuments.register(folder))
        // The daily file takes its name from Backup.autoName.
        val zip = File(folder, Backup.autoName(ctx))
        until { Backup.lastBackupAt(ctx) != 0L }
        assertEquals(setOf("trips.db", "settings.json", "info.json"),
            ZipFile(zip).use { z -> z.entries().toList().map { it.name }.toSet() })
        waitFor("Daily backup to “root”")
    }

    @Test
    fun exportTripsCsv() {
        db.insertTrip(TripDb.Trip(startMs = 1_700_000_000_000L, endMs = 1_700_001_800_000L, distanceM = 25_000.0,
            movingMs = 1_500_000, maxKmh = 88.0))
        tab("More")
        val csv = File(tmp.root, "trips.csv")
        click("Export trips as CSV", "data")
        answerPicker(Uri.fromFile(csv))
        until { csv.exists() && csv.readLines().size == 2 }
        // 25 000 m is 25.00 km; 1 500 000 ms moving is 25 min; 1 800 000 ms in all is 30 min; 25
        // km over 25 moving minutes is 60.0 km/h; the maximum is 88.
        assertTrue(csv.readLines()[1], csv.readLines()[1].contains(",25.00,25,30,60.0,88,"))
    }

    @Test
    fun settingsKeptAfterRecreate() {
        tab("More")
        click("Choose your car", "car")
        // Picks the 2023 entry, stored as the car id checked at the end.
        rule.onNodeWithText("2023").performClick()
        rule.onNodeWithText("Save").performClick()
        click("Currency", "car")
        rule.onNodeWithText("€  Euro").performClick()
        click("Fuel tank", "car")
        // A 45 L tank, shown as 45.0 L and stored as tankLitres.
        type("Litres", "45")
        rule.onNodeWithText("Save").performClick()
        // The rows show each change at once.
        waitFor("45.0 L")
        rule.onNodeWithText("€").assertExists()
        // Selects the 90-minute break interval.
        click("After 1h 30m of driving", "break")
        rule.onNodeWithText("After 1h 30m of driving").assertIsSelected()
        show("start")
        until { rule.onAllNodes(isToggleable()).fetchSemanticsNodes().isNotEmpty() }
        // The only toggle near the "start" item; a single click leaves it off, as the assertions
        // after the recreate show.
        rule.onNode(isToggleable()).performSemanticsAction(SemanticsActions.OnClick)

        // Recreating the activity must keep every choice, both on screen and in the preferences.
        rule.activityRule.scenario.recreate()
        waitFor("45.0 L")
        rule.onNodeWithText("2023").assertExists()
        rule.onNodeWithText("€").assertExists()
        show("break")
        waitFor("After 1h 30m of driving")
        rule.onNodeWithText("After 1h 30m of driving").assertIsSelected()
        show("start")
        until { rule.onAllNodes(isToggleable()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(isToggleable()).assertIsOff()
        assertEquals(45f, ctx.getSharedPreferences("trip", 0).getFloat("tankLitres", 0f))
        assertEquals("honda_elevate_2023", CarCatalog.selected.value?.id)
        assertEquals(90, DriveAlerts.intervalMin(ctx))
        assertEquals(false, DriveStart.enabled(ctx))
    }

    @Test
    fun diagnosticsShowsAndClearsLogs() {
        // Writes one logged session with a marker line that the diagnostics screen must show.
        DriveLog.startSession(ctx)
        DriveLog.event("marker from the road")
        DriveLog.endSession()
        tab("More")
        click("Diagnostics", "data")
        // The "Car speed: " text shows that the diagnostics screen has loaded.
        waitFor("Car speed: ", substring = true)
        show("logs")
        waitFor("marker from the road", substring = true)
        rule.onNodeWithText("== DRIVE LOG ==", substring = true).assertExists()
        rule.onNodeWithText("Clear logs").performClick()
        waitFor("No drive logs saved")
        // After clearing, both counts read zero and no saved logs remain.
        rule.onNodeWithText("0 reports · 0 raw logs").assertExists()
        assertTrue(DriveLog.savedLogs(ctx).isEmpty())
    }
}
