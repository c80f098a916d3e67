// Stand-in for the Android Auto host's car-connection provider (authority
// "androidx.car.app.connection"), which androidx.car.app's CarConnection queries for the
// CarConnectionState column. connect() sets the type the run gives and sends the host's
// CAR_CONNECTION_UPDATED broadcast so observers re-query.
package com.lanvevio.app.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import org.robolectric.Robolectric

class FakeCarConnection : ContentProvider() {
    companion object {
        @Volatile var type = 0

        fun install() { type = 0; Robolectric.setupContentProvider(FakeCarConnection::class.java, "androidx.car.app.connection") }

        fun connect(c: Context, newType: Int) {
            type = newType
            c.sendBroadcast(Intent("androidx.car.app.connection.action.CAR_CONNECTION_UPDATED"))
        }
    }

    override fun onCreate() = true
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        MatrixCursor(arrayOf("CarConnectionState")).apply { addRow(arrayOf(type)) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
}
