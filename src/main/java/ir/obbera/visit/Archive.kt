/*
 * Lists finished recordings in the shared audio collection under one relative folder, newest
 * first, as content URIs paired with display names. On Android 11 and later the query also keeps
 * only items owned by this package. A null cursor yields an empty list.
 */
package ir.obbera.visit

import android.content.ContentUris
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

object Archive {
    const val dir = "Music/Obbera/"
    val root: Uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
    fun list(c: Context): List<Recording> = buildList {
        val scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        val where = if (scoped) {
            "${MediaStore.Audio.Media.RELATIVE_PATH}=? AND " +
                "${MediaStore.Audio.Media.OWNER_PACKAGE_NAME}=? AND " +
                "${MediaStore.Audio.Media.IS_PENDING}=0"
        } else {
            "${MediaStore.Audio.Media.RELATIVE_PATH}=? AND ${MediaStore.Audio.Media.IS_PENDING}=0"
        }
        // Arguments must follow the placeholder order in where.
        val args = if (scoped) arrayOf(dir, c.packageName) else arrayOf(dir)
        c.contentResolver.query(root, arrayOf(
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME,
        ), where, args, "${MediaStore.Audio.Media.DATE_ADDED} DESC")?.use {
            // Column indices 0 and 1 follow the projection order.
            while (it.moveToNext()) add(Recording(
                ContentUris.withAppendedId(root, it.getLong(0)), it.getString(1)))
        }
    }
}
