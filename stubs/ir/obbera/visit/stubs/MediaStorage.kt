/*
 * Stand-in for the phone's media storage: a ContentProvider for the "media" authority that keeps
 * the audio rows in SQLite (the columns the app uses) and their files in a folder, so that
 * inserting, writing, listing, publishing and deleting recordings work. Its player info gives
 * Robolectric's MediaPlayer each recording's duration from the file's own data; a recording whose
 * file is gone cannot be opened.
 */
package ir.obbera.visit.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore.Audio.Media
import java.io.File
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

class MediaStorage : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        folder.mkdirs()
        db = SQLiteDatabase.openOrCreateDatabase(File(folder, "media.db"), null)
        db.execSQL("CREATE TABLE IF NOT EXISTS audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, relative_path TEXT, " +
            "mime_type TEXT, is_pending INTEGER DEFAULT 0, owner_package_name TEXT, date_added INTEGER, _data TEXT)")
        return true
    }

    private fun id(uri: Uri) = ContentUris.parseId(uri).toString()

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values)
        row.put(Media.OWNER_PACKAGE_NAME, context!!.packageName)
        row.put(Media.DATE_ADDED, System.currentTimeMillis() / 1000)
        row.put(Media.DATA, File(folder, row.getAsString(Media.RELATIVE_PATH) + row.getAsString(Media.DISPLAY_NAME)).path)
        return ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, db.insertOrThrow("audio", null, row))
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?): Cursor =
        db.query("audio", projection, selection, args, null, null, order)

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) =
        db.update("audio", values, "_id=?", arrayOf(id(uri)))

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        file(uri)?.delete()
        return db.delete("audio", "_id=?", arrayOf(id(uri)))
    }

    override fun getType(uri: Uri) = "audio/wav"

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val file = file(uri) ?: throw java.io.FileNotFoundException(uri.toString())
        file.parentFile?.mkdirs()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    private fun file(uri: Uri) = db.rawQuery("SELECT _data FROM audio WHERE _id=?", arrayOf(id(uri))).use {
        if (it.moveToFirst()) File(it.getString(0)) else null
    }

    companion object {
        /** The phone's storage folder: the system property obbera.storage. */
        val folder get() = File(System.getProperty("obbera.storage") ?: "target/phone-storage")

        /** Duration in ms of a 16 kHz mono 16-bit WAV recording, from its size; none for a missing file. */
        fun playerInfo(context: Context) = ShadowMediaPlayer.MediaInfoProvider { source ->
            val rows = context.contentResolver.query(Media.EXTERNAL_CONTENT_URI, arrayOf(Media._ID, Media.DATA), null, null, null)
            val file = rows?.use {
                generateSequence { if (it.moveToNext()) it else null }
                    .firstOrNull { row -> DataSource.toDataSource(context, ContentUris.withAppendedId(Media.EXTERNAL_CONTENT_URI, row.getLong(0))) == source }
                    ?.let { row -> File(row.getString(1)) }
            }
            if (file?.exists() == false) null else ShadowMediaPlayer.MediaInfo((((file?.length() ?: 44L) - 44) / 32).toInt(), 0)
        }
    }
}
