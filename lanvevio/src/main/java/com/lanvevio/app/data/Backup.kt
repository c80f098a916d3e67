/*
 * Saves the trip database, a fixed list of shared-preferences files and a small info record as one
 * zip written through the content resolver, and restores them in two steps. check unpacks a chosen
 * zip into a cache folder and reads counts from the unpacked database, and apply then uses the
 * returned Checked to replace the live database and settings. Automatic backups overwrite one
 * fixed-name file in a user-picked document tree, and they run only when a day has passed since
 * the last recorded backup, unless forced. Every successful write stores its time in the "backup"
 * preferences, and the next due check reads it.
 */
package com.lanvevio.app.data

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import com.lanvevio.app.Brand
import com.lanvevio.app.DriveLog
import java.io.File
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

/**
 * Save and restore everything — trips, fuel fill-ups and every setting — as
 * one zip file the user keeps.
 */
object Backup {

    /**
     * check extracts only entries with these three names and skips any other entry in the zip.
     */
    private const val DB_ENTRY = "trips.db"
    private const val PREFS_ENTRY = "settings.json"
    private const val INFO_ENTRY = "info.json"

    /**
     * These preference files are the only ones saved and the only ones apply will write, so
     * preferences under other names are neither backed up nor restored.
     */
    private val PREF_FILES = listOf("trip", "car", "drive_start", "gmeter", "break")

    /** The filename used for automatic backups. */
    fun autoName(c: Context): String = "${Brand.fileName(c)}-backup.zip"

    /**
     * This file is not in PREF_FILES, so a restore leaves the chosen folder and last-backup time
     * as they were.
     */
    private fun prefs(c: Context) = c.applicationContext.getSharedPreferences("backup", Context.MODE_PRIVATE)

    /** When the last backup was written, or 0 if none has been. */
    fun lastBackupAt(c: Context): Long = prefs(c).getLong("lastAt", 0L)

    /** The auto-backup folder the user picked, or null if they haven't. */
    fun autoFolder(c: Context): Uri? =
        prefs(c).getString("tree", null)?.let { Uri.parse(it) }

    /** Human name for the chosen folder, for the Settings row. */
    fun autoFolderName(c: Context): String? = prefs(c).getString("treeName", null)

    /** Remember the folder the user picked, and keep permission to write in it. */
    fun setAutoFolder(c: Context, tree: Uri?) {
        val edit = prefs(c).edit()
        // Clearing both keys turns automatic backup off, because autoBackupIfDue returns false
        // when there is no tree.
        if (tree == null) {
            edit.remove("tree").remove("treeName").apply()
            return
        }
        // A failure to keep the permission is ignored and the folder is still saved, so the
        // problem only shows later as a logged automatic-backup failure.
        runCatching {
            c.contentResolver.takePersistableUriPermission(
                tree,
                android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
        }
        val doc = DocumentsContract.getTreeDocumentId(tree)
        // The shown name is the tree document id after its last colon, so "primary:Backups" gives
        // "Backups". An id with no colon is used whole, and an empty remainder becomes "folder".
        val name = doc.substringAfterLast(':').ifEmpty { "folder" }
        edit.putString("tree", tree.toString()).putString("treeName", name).apply()
    }

    fun writeTo(c: Context, uri: Uri) {
        // Mode "wt" truncates the target, so a shorter zip over an older file leaves no trailing
        // bytes. lastAt is stored only when writing and closing finished without throwing.
        c.contentResolver.openOutputStream(uri, "wt")!!.use { write(c, it) }
        prefs(c).edit().putLong("lastAt", System.currentTimeMillis()).apply()
    }

    private fun write(c: Context, out: OutputStream) {
        // Copy the database to a temporary file first, then zip that copy.
        val tmp = File(c.cacheDir, "backup-db.tmp")
        // The finally block removes the temporary copy whether zipping succeeded or threw.
        try {
            TripDb.get(c).copyTo(tmp)
            ZipOutputStream(out.buffered()).use { zip ->
                zip.putNextEntry(ZipEntry(DB_ENTRY))
                tmp.inputStream().use { it.copyTo(zip) }
                zip.closeEntry()

                zip.putNextEntry(ZipEntry(PREFS_ENTRY))
                // The JSON is written and later read as UTF-8, which is the Kotlin default for
                // toByteArray and readText.
                zip.write(prefsJson(c).toString().toByteArray())
                zip.closeEntry()

                val info = JSONObject()
                    .put("createdMs", System.currentTimeMillis())
                    .put("dbVersion", TripDb.DB_VERSION)
                    .put("app", runCatching {
                        // If the version name can't be read, null is stored, and org.json then
                        // leaves the "app" key out.
                        c.packageManager.getPackageInfo(c.packageName, 0).versionName
                    }.getOrNull())
                zip.putNextEntry(ZipEntry(INFO_ENTRY))
                zip.write(info.toString().toByteArray())
                zip.closeEntry()
            }
        } finally {
            tmp.delete()
        }
    }

    private fun prefsJson(c: Context): JSONObject {
        val all = JSONObject()
        for (file in PREF_FILES) {
            val sp = c.getSharedPreferences(file, Context.MODE_PRIVATE)
            val entry = JSONObject()
            // Values of any type not listed below are skipped by the empty else branch and are
            // lost on restore.
            for ((key, value) in sp.all) {
                when (value) {
                    // Each value is stored with its type tag so a restore puts it back as what it was.
                    is Boolean -> entry.put(key, JSONObject().put("t", "b").put("v", value))
                    is Float -> entry.put(key, JSONObject().put("t", "f").put("v", value))
                    is Int -> entry.put(key, JSONObject().put("t", "i").put("v", value))
                    is Long -> entry.put(key, JSONObject().put("t", "l").put("v", value))
                    is String -> entry.put(key, JSONObject().put("t", "s").put("v", value))
                    is Set<*> -> entry.put(key,
                        JSONObject().put("t", "set").put("v", JSONArray(value.toList())))
                    else -> {}
                }
            }
            // Each listed file gets an entry even when empty, so a restore clears it too.
            all.put(file, entry)
        }
        return all
    }

    /**
     * Write one automatic backup if it's due (or forced), to a single file in the
     * chosen folder. Returns whether a backup was written.
     */
    fun autoBackupIfDue(c: Context, force: Boolean = false): Boolean {
        val tree = autoFolder(c) ?: return false
        // For example, a backup 25 hours ago gives 90,000,000 ms, which is at least AUTO_EVERY_MS
        // (86,400,000), so it is due. A lastAt of 0 is always due.
        if (!force && System.currentTimeMillis() - lastBackupAt(c) < AUTO_EVERY_MS) return false
        // Any exception, including a missing stream or a failed create, is logged by class name
        // only, and the method returns false.
        return runCatching {
            val doc = findOrCreate(c, tree, autoName(c))
            writeTo(c, doc)
            true
        }.getOrElse { e ->
            DriveLog.event("Automatic backup failed: ${e.javaClass.simpleName}")
            false
        }
    }

    /**
     * Reusing the first child with the exact display name makes each automatic backup overwrite
     * the same file. A new document is created only when no child matches.
     */
    private fun findOrCreate(c: Context, tree: Uri, name: String): Uri {
        val parentId = DocumentsContract.getTreeDocumentId(tree)
        val children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId)
        c.contentResolver.query(
            children,
            arrayOf(DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME),
            null, null, null
        )?.use { cur ->
            while (cur.moveToNext()) {
                // Column indexes follow the projection: 0 is the document id and 1 is the display
                // name.
                if (cur.getString(1) == name) {
                    val docId = cur.getString(0)
                    return DocumentsContract.buildDocumentUriUsingTree(tree, docId)
                }
            }
        }
        val parentDoc = DocumentsContract.buildDocumentUriUsingTree(tree, parentId)
        return DocumentsContract.createDocument(
            c.contentResolver, parentDoc, "application/zip", name
        ) ?: error("could not create $name")
    }

    /** What was found in a backup before committing to restoring it. */
    class Checked(val trips: Int, val fills: Int, val createdMs: Long?, internal val dir: File)

    fun check(c: Context, uri: Uri): Checked {
        val dir = File(c.cacheDir, "restore")
        /**
         * Wiping the folder first stops files left by an earlier check from being taken as part of
         * this backup.
         */
        dir.deleteRecursively(); dir.mkdirs()
        c.contentResolver.openInputStream(uri)!!.use { input ->
            ZipInputStream(input.buffered()).use { zip ->
                var e = zip.nextEntry
                while (e != null) {
                    if (e.name in setOf(DB_ENTRY, PREFS_ENTRY, INFO_ENTRY)) {
                        File(dir, e.name).outputStream().use { zip.copyTo(it) }
                    }
                    e = zip.nextEntry
                }
            }
        }
        val db = File(dir, DB_ENTRY)
        /**
         * A zip without the database entry fails here with an IllegalArgumentException carrying
         * this message.
         */
        require(db.exists()) { "This file isn't a backup from this app." }

        var created: Long? = null
        /**
         * If info.json is missing or unreadable, created stays null. optLong gives 0 for a missing
         * key, and takeIf turns that 0 into null too.
         */
        runCatching {
            val info = JSONObject(File(dir, INFO_ENTRY).readText())
            created = info.optLong("createdMs").takeIf { it > 0 }
        }

        val sqlite = android.database.sqlite.SQLiteDatabase.openDatabase(
            db.path, null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY)
        sqlite.use {
            // Refuse a backup from a newer database version.
            require(it.version <= TripDb.DB_VERSION) {
                "This backup is from a newer version of the app. Update the app first."
            }
            val trips = it.rawQuery("SELECT COUNT(*) FROM trips", null)
                .use { c -> c.moveToFirst(); c.getInt(0) }
            // Databases at version 2 or below are counted as having no fill-ups instead of being
            // queried for them.
            val fills = if (it.version <= 2) 0
                else it.rawQuery("SELECT COUNT(*) FROM fills", null)
                    .use { c -> c.moveToFirst(); c.getInt(0) }
            // Returning from inside use still closes the read-only database.
            return Checked(trips, fills, created, dir)
        }
    }

    /** Replaces the database and settings with the checked backup. Throws on failure. */
    fun apply(c: Context, b: Checked) {
        // Close the shared handle, then replace the db file and drop its
        // WAL/shm/journal sidecars.
        TripDb.closeShared()
        val target = c.getDatabasePath(TripDb.DB_NAME)
        for (suffix in listOf("", "-wal", "-shm", "-journal")) {
            // Leftover WAL, shm and journal files from the old database are deleted so they can't
            // be applied to the copied-in file.
            File(target.path + suffix).delete()
        }
        File(b.dir, DB_ENTRY).copyTo(target, overwrite = true)

        val prefs = File(b.dir, PREFS_ENTRY)
        // A backup without settings.json replaces only the database and leaves the current
        // settings untouched.
        if (prefs.exists()) {
            val all = JSONObject(prefs.readText())
            for (file in all.keys()) {
                if (file !in PREF_FILES) continue   // never let a backup write anything else
                val entry = all.getJSONObject(file)
                // clear() removes keys that aren't in the backup. Type tags not handled below are
                // skipped.
                val sp = c.getSharedPreferences(file, Context.MODE_PRIVATE).edit().clear()
                for (key in entry.keys()) {
                    val v = entry.getJSONObject(key)
                    when (v.getString("t")) {
                        "b" -> sp.putBoolean(key, v.getBoolean("v"))
                        "f" -> sp.putFloat(key, v.getDouble("v").toFloat())
                        "i" -> sp.putInt(key, v.getInt("v"))
                        "l" -> sp.putLong(key, v.getLong("v"))
                        "s" -> sp.putString(key, v.getString("v"))
                        "set" -> {
                            val arr = v.getJSONArray("v")
                            sp.putStringSet(key, (0 until arr.length()).map { arr.getString(it) }.toSet())
                        }
                    }
                }
                // commit rather than apply, so each file is on disk before the next one starts and
                // before this method returns.
                sp.commit()   // synchronous write
            }
        }
        // If anything above throws, the extraction folder stays until the next check wipes it.
        b.dir.deleteRecursively()
    }

    /** A day between automatic backups. */
    private const val AUTO_EVERY_MS = 24L * 60 * 60 * 1000
}
