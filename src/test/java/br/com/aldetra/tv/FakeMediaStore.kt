/*
 * Registered under MediaStore.AUTHORITY by install(), so resolver calls made by the code under
 * test reach it. Rows live in an in-memory SQLite table holding the Downloads columns the tests
 * use. File contents live in cacheDir/fake-media, named by row id. insert returns a URI ending in
 * the new id, which update and openFile parse back.
 */
package br.com.aldetra.tv

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import org.robolectric.Robolectric

/** Test helper: Android's media provider is not in Robolectric; this keeps Downloads rows in SQLite and files on disk. */
class FakeMediaStore : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private lateinit var dir: File

    override fun onCreate(): Boolean {
        // create(null) makes an in-memory database that disappears with the provider.
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, _display_name TEXT, relative_path TEXT, mime_type TEXT, is_pending INTEGER)")
        dir = File(context!!.cacheDir, "fake-media").apply { mkdirs() }
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // The values are copied so the caller's object is not changed. "Download" and "Download//"
        // are both stored as "Download/".
        val row = ContentValues(values)
        // MediaStore keeps relative paths with a trailing slash.
        row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)?.let {
            row.put(MediaStore.MediaColumns.RELATIVE_PATH, it.trimEnd('/') + "/")
        }
        return ContentUris.withAppendedId(uri, db.insert("files", null, row))
    }

    /**
     * The URI is ignored, and the default _id sort gives insertion order.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
        db.query("files", projection, selection, args, null, null, sort ?: "_id")

    /**
     * The selection is ignored; only the row whose id ends the URI is updated.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int =
        db.update("files", values, "_id = ?", arrayOf(ContentUris.parseId(uri).toString()))

    /**
     * Unlike update, this deletes by the selection alone and ignores any id in the URI.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int = db.delete("files", selection, args)

    /**
     * The file is named by the row id. Write modes include MODE_CREATE, so the first write creates
     * it.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(dir, ContentUris.parseId(uri).toString()), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri): String? = null

    companion object {
        fun install() { Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY) }
    }
}
