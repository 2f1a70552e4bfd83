// Stand-in for Android's MediaStore provider (authority "media"), which Robolectric lacks: the
// host example and tests set it up. Entries are real files under external storage at their
// relative path and display name.
package mediastore

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File
import java.io.FileNotFoundException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

class MediaStoreStandIn : ContentProvider() {
    private class Entry(val file: File, val values: ContentValues)

    private val entries = ConcurrentHashMap<Long, Entry>()
    private val nextId = AtomicLong(1)

    override fun onCreate(): Boolean = true

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        val name = values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: return null
        // Without RELATIVE_PATH every entry goes to Download/ here; MediaStore picks a default by
        // collection.
        val relativePath = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) ?: "Download/"
        val dir = File(Environment.getExternalStorageDirectory(), relativePath)
        dir.mkdirs()
        // A taken name gets a number, "a (1).mp4", as MediaStore does.
        var file = File(dir, name)
        var n = 1
        while (file.exists()) file = File(dir, "${name.substringBeforeLast('.')} (${n++})${name.removePrefix(name.substringBeforeLast('.'))}")
        file.createNewFile()
        val id = nextId.getAndIncrement()
        entries[id] = Entry(file, ContentValues(values))
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        // Values are only merged and selection is ignored; unlike MediaStore, a changed name or
        // path never moves the file.
        val entry = entries[ContentUris.parseId(uri)] ?: return 0
        values?.let { entry.values.putAll(it) }
        return 1
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val entry = entries.remove(ContentUris.parseId(uri)) ?: return 0
        entry.file.delete()
        return 1
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val entry = entries[ContentUris.parseId(uri)] ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(entry.file, ParcelFileDescriptor.parseMode(mode))
    }

    /** The file behind [uri], and whether it is still pending. */
    fun fileOf(uri: Uri): File? = entries[ContentUris.parseId(uri)]?.file

    fun isPending(uri: Uri): Boolean =
        entries[ContentUris.parseId(uri)]?.values?.getAsInteger(MediaStore.MediaColumns.IS_PENDING) == 1

    /**
     * Always null here, where MediaStore returns a cursor of matching rows.
     */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? = null

    override fun getType(uri: Uri): String? = null
}
