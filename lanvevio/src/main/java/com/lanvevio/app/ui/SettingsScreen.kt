/*
 * Builds the settings list as a column of keyed cards and runs the file, backup and restore work
 * on the screen's coroutine scope. The cards read their values straight from stores such as
 * DashState, DriveAlerts, DriveStart and Backup, not from Compose state, so every change also
 * bumps refresh, and each card reads refresh so that it composes again. Each launcher passes the
 * chosen Uri to a job and skips it if the picker returns null. Restore takes two steps:
 * checkRestoreBackup gets restoreCandidate, and RestoreBackupJob runs only after the user confirms
 * in RestoreDialog.
 */
package com.lanvevio.app.ui

import android.Manifest
import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.lanvevio.app.Brand
import com.lanvevio.app.CarCatalog
import com.lanvevio.app.DashState
import com.lanvevio.app.DriveAlerts
import com.lanvevio.app.DriveStart
import com.lanvevio.app.GMeter
import com.lanvevio.app.R
import com.lanvevio.app.data.Backup
import kotlinx.coroutines.launch

/**
 * The More tab (onBack null) and the "settings" route: car, currency, tank size, break reminder,
 * drive-start reminder, backup and restore, trips export, G axes, and the way to Diagnostics.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(onBack: (() -> Unit)?, onDiagnostics: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // While this holds a message, a progress row with that text sits at the top of the list; it is
    // handed to the jobs below.
    val busy = remember { mutableStateOf<String?>(null) }
    // Bumped after every change, so the rows below read the stored values again.
    val refresh = remember { mutableIntStateOf(0) }
    // When non-null, RestoreDialog is shown at the end of this function. Each of the dialog's
    // buttons and its dismiss set it back to null.
    val restoreCandidate = remember { mutableStateOf<Backup.Checked?>(null) }
    // Selects one of three dialogs ("car", "tank", "currency"); null, or any other string, shows
    // none of them.
    var dialog by remember { mutableStateOf<String?>(null) }

    // The job object is built and then called at once. The launch input is null, so the picker has
    // no starting folder.
    val pickFolder = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { tree ->
        tree?.let { scope.launch { PickFolderJob(context, it, busy, refresh)() } }
    }
    // The input to launch is the suggested file name, taken from Backup.autoName at the button.
    val backupNow = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        uri?.let { scope.launch { BackupNowJob(busy, context, it, refresh)() } }
    }
    // Picking a file restores nothing on its own; the file is only checked and offered in
    // RestoreDialog.
    val pickBackup = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let { scope.launch { checkRestoreBackup(busy, context, it, restoreCandidate) } }
    }
    val exportTrips = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
        uri?.let { scope.launch { exportTripsCsv(context, it) } }
    }
    // The bonded devices can only be listed with BLUETOOTH_CONNECT (API 31+).
    val askBluetooth = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // The grant result is not used. Either way the counter goes up, so DriveStartCars reads
        // hasPermission again and shows either the device list or the hint.
        refresh.intValue++
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings", fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    if (onBack != null) IconButton(onClick = onBack) {
                        Icon(painterResource(R.drawable.ic_ui_back), contentDescription = "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { inner ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(
                start = 16.dp, end = 16.dp, top = inner.calculateTopPadding() + 4.dp,
                bottom = inner.calculateBottomPadding() + LocalBottomBarSpace.current + 24.dp,
            ),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The item is keyed, so the progress row comes and goes without disturbing the cards
            // below it.
            busy.value?.let { msg ->
                item(key = "busy") {
                    Column {
                        Text(msg, style = MaterialTheme.typography.bodyMedium)
                        LinearProgressIndicator(Modifier.fillMaxWidth().padding(top = 6.dp))
                    }
                }
            }
            item(key = "car") {
                SectionCard("Car", icon = R.drawable.ic_ui_car) {
                    // Each card that shows stored values reads this, so its rows recompose after a change.
                    refresh.intValue
                    CarHeader(CarCatalog.selected.value) { dialog = "car" }
                    SettingRow("Fuel tank", "${Fmt.one(DashState.tankLitres.toDouble())} L") { dialog = "tank" }
                    // The symbol is shown trimmed, but CurrencyDialog compares the untrimmed
                    // stored symbol against its choices.
                    SettingRow("Currency", FuelStats.getCurrency().trim()) { dialog = "currency" }
                }
            }
            item(key = "break") {
                SectionCard("Break reminder", icon = R.drawable.ic_ui_coffee) {
                    refresh.intValue
                    // Exactly one row is selected only when the stored interval is one of
                    // INTERVAL_CHOICES; any other stored value leaves every row unselected.
                    val current = DriveAlerts.intervalMin(context)
                    DriveAlerts.INTERVAL_CHOICES.forEach { min ->
                        ChoiceRow(DriveAlerts.intervalLabel(min), min == current) {
                            DriveAlerts.setIntervalMin(context, min); refresh.intValue++
                        }
                    }
                }
            }
            item(key = "start") {
                SectionCard("Drive-start reminder", icon = R.drawable.ic_ui_flag) {
                    refresh.intValue
                    val on = DriveStart.enabled(context)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("Remind me to record when I get in the car", Modifier.weight(1f),
                            style = MaterialTheme.typography.bodyMedium)
                        // The new setting is stored before the permission request. Only switching
                        // on asks for Bluetooth, and only if permission is missing.
                        Switch(checked = on, onCheckedChange = {
                            DriveStart.setEnabled(context, it)
                            if (it && !DriveStart.hasPermission(context)) askBluetooth.launch(Manifest.permission.BLUETOOTH_CONNECT)
                            refresh.intValue++
                        })
                    }
                    // The device list shows only while the reminder is on, so switching it off
                    // hides the marked cars without clearing them.
                    if (on) DriveStartCars(context, refresh) { askBluetooth.launch(Manifest.permission.BLUETOOTH_CONNECT) }
                }
            }
            item(key = "backup") {
                SectionCard("Backup", icon = R.drawable.ic_ui_check_circle) {
                    refresh.intValue
                    val last = Backup.lastBackupAt(context)
                    // A stored time of 0 means no backup has been made.
                    Hint(if (last == 0L) "No backup yet" else "Last backup ${Fmt.dayLabel(last)} · ${Fmt.time(last)}")
                    // A null folder name means no folder was chosen, so daily backup shows as off.
                    Hint(Backup.autoFolderName(context)?.let { "Daily backup to “$it”" } ?: "Daily backup is off")
                    ActionButton("Back up now") { backupNow.launch(Backup.autoName(context)) }
                    ActionButton("Choose folder for daily backups") { pickFolder.launch(null) }
                    ActionButton("Restore from backup…") { pickBackup.launch(arrayOf("application/zip", "application/octet-stream")) }
                }
            }
            item(key = "data") {
                SectionCard("Data", icon = R.drawable.ic_ui_bars) {
                    ActionButton("Export trips as CSV") { exportTrips.launch("${Brand.fileName(context)}-trips.csv") }
                    // This does not bump refresh, because the card shows no stored value that
                    // could change.
                    ActionButton("Forget learned G-meter axes") {
                        GMeter.forgetAxes(); showToast(context, "G-meter will learn the car's axes again")
                    }
                    ActionButton("Diagnostics", onDiagnostics)
                }
            }
        }
    }

    // Closing the tank or currency dialog bumps refresh so the Car card shows the new value;
    // closing the car picker only clears dialog.
    when (dialog) {
        "car" -> CarPickerDialog { dialog = null }
        "tank" -> TankDialog { dialog = null; refresh.intValue++ }
        "currency" -> CurrencyDialog { dialog = null; refresh.intValue++ }
    }
    // The Backup.Checked b is captured here, so the job still gets it after the confirm button has
    // cleared restoreCandidate.
    restoreCandidate.value?.let { b -> RestoreDialog(b, restoreCandidate) { scope.launch { RestoreBackupJob(context, busy, b)() } } }
}

/** Marks which Bluetooth devices are the car: the bonded ones plus any marked before. */
@Composable
private fun DriveStartCars(context: Context, refresh: MutableIntState, askPermission: () -> Unit) {
    // Read so that the permission check and device list run again after each bump, including the
    // one from the permission result.
    refresh.intValue
    // Without permission the function stops here and offers the request in place of the device
    // list.
    if (!DriveStart.hasPermission(context)) {
        Hint("Allow Bluetooth access so the app can tell when you get in the car.")
        ActionButton("Allow Bluetooth access", askPermission)
        return
    }
    val cars = DriveStart.carDevices(context)
    // Bonded devices come first, so distinctBy keeps the bonded name for an address. For example,
    // bonded AA plus marked AA and BB gives AA with its bonded name and BB with its known name. A
    // marked car that is no longer bonded still shows up and can be unmarked.
    val devices = (DriveStart.bondedDevices(context) + cars.map { it to DriveStart.knownName(context, it) })
        .distinctBy { it.first }
    if (devices.isEmpty()) Hint("No paired Bluetooth devices. Pair the car's Bluetooth first.")
    else Hint("Your car's Bluetooth:")
    devices.forEach { (addr, name) ->
        Row(Modifier.fillMaxWidth().clickable {
            // Tapping toggles the address: it is removed if already marked and added if not, then
            // the whole set is stored.
            DriveStart.setCarDevices(context, if (addr in cars) cars - addr else cars + addr); refresh.intValue++
        }, verticalAlignment = Alignment.CenterVertically) {
            // onCheckedChange is null, so a tap goes to the row's clickable and there is one
            // toggle path.
            Checkbox(checked = addr in cars, onCheckedChange = null, modifier = Modifier.padding(8.dp))
            Text(name, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * The text starts from the stored size each time the dialog opens, because the dialog leaves
 * composition when closed.
 */
@Composable
private fun TankDialog(onDone: () -> Unit) {
    var text by remember { mutableStateOf(Fmt.one(DashState.tankLitres.toDouble())) }
    // Save clamps the value. "200" stores 150, "5" stores 10, and "abc" stores nothing. In every
    // case the dialog closes, and the caller bumps refresh.
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text("Fuel tank size") },
        text = {
            OutlinedTextField(text, { text = it }, singleLine = true, label = { Text("Litres") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal))
        },
        // Stored within 10–150 L, as the Fuel tab's suggestion is; unreadable text changes nothing.
        confirmButton = {
            TextButton(onClick = {
                text.trim().toFloatOrNull()?.let { DashState.setTankLitres(it.coerceIn(10f, 150f)) }
                onDone()
            }) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDone) { Text("Cancel") } },
    )
}

/**
 * Picking a currency stores it through CarCatalog.setCurrency and closes the dialog at once; Close
 * leaves the stored symbol as it is.
 */
@Composable
private fun CurrencyDialog(onDone: () -> Unit) {
    val current = FuelStats.getCurrency()
    AlertDialog(
        onDismissRequest = onDone,
        title = { Text("Currency") },
        text = {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                // The untrimmed symbol is compared with the stored one, so the mark appears only
                // on an exact match, spaces included.
                FuelStats.CHOICES.forEach { (symbol, name) ->
                    ChoiceRow("${symbol.trim()}  $name", symbol == current) { CarCatalog.setCurrency(symbol); onDone() }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDone) { Text("Close") } },
    )
}

/**
 * Every way out clears the candidate. Restore clears it before calling onRestore, so the dialog
 * does not show again while the job runs.
 */
@Composable
private fun RestoreDialog(b: Backup.Checked, candidate: MutableState<Backup.Checked?>, onRestore: () -> Unit) {
    AlertDialog(
        onDismissRequest = { candidate.value = null },
        title = { Text("Restore backup?") },
        text = {
            Text("${b.trips} trips and ${b.fills} fill-ups" +
                (b.createdMs?.let { ", saved ${Fmt.dayLabel(it)} · ${Fmt.time(it)}" } ?: "") +
                ". This replaces all trips and settings on this phone; the app restarts afterwards.")
        },
        confirmButton = {
            TextButton(onClick = { candidate.value = null; onRestore() }) {
                Text("Restore", color = MaterialTheme.colorScheme.error)
            }
        },
        dismissButton = { TextButton(onClick = { candidate.value = null }) { Text("Cancel") } },
    )
}

@Composable
private fun SettingRow(label: String, value: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        Text(value, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyLarge)
    }
}

@Composable
private fun ChoiceRow(label: String, selected: Boolean, onClick: () -> Unit) {
    // The whole row is the selectable target with a radio role, and the RadioButton has no onClick
    // of its own, so there is a single click handler.
    Row(Modifier.fillMaxWidth().selectable(selected, onClick = onClick, role = Role.RadioButton),
        verticalAlignment = Alignment.CenterVertically) {
        RadioButton(selected = selected, onClick = null, modifier = Modifier.padding(8.dp))
        Text(label, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun ActionButton(label: String, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth().padding(top = 6.dp)) { Text(label) }
}

@Composable
private fun Hint(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
}
