// Stand-in for the storage behind the system's folder picker: a documents provider over one plain
// directory, so a test can answer OpenDocumentTree with a folder of its own. It serves what
// DocumentsContract asks of a tree (list the children, create a document, open one); flat, the
// document id is the file name. A plain ContentProvider, because Robolectric's resolver queries
// providers through the pre-O query form that DocumentsProvider refuses.
package com.lanvevio.app.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import org.robolectric.Robolectric

class FolderDocuments : ContentProvider() {
    override fun onCreate() = true

    // The children of the tree's folder.
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?) =
        MatrixCursor(arrayOf(Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME)).apply {
            dir.list().orEmpty().sorted().forEach { addRow(arrayOf(it, it)) }
        }

    // DocumentsContract.createDocument: "android:createDocument" with the parent in "uri".
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        if (method != "android:createDocument") return null
        val name = extras!!.getString(Document.COLUMN_DISPLAY_NAME)!!
        File(dir, name).createNewFile()
        @Suppress("DEPRECATION") val parent = extras.getParcelable<Uri>("uri")!!
        return Bundle().apply { putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent, name)) }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(dir, DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0

    companion object {
        const val AUTHORITY = "com.lanvevio.test.documents"
        lateinit var dir: File

        /** Serves [folder]; returns the tree Uri a folder picker hands back for it. */
        fun register(folder: File): Uri {
            dir = folder
            Robolectric.buildContentProvider(FolderDocuments::class.java)
                .create(ProviderInfo().apply { authority = AUTHORITY; exported = true })
            return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "root")
        }
    }
}
