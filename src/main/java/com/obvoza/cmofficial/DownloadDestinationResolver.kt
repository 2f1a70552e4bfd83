package com.obvoza.cmofficial

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.webkit.MimeTypeMap

import java.io.File

/**
 * Resolves an output destination for a download.
 *
 * - API 29+ ➜ insert pending MediaStore entry under
 *   `Download/Bioscope/<fileName>` and return its `content://` URI.
 * - Otherwise, or if the MediaStore insert fails ➜ a raw filesystem path
 *   under the public Downloads/Bioscope directory.
 */
object DownloadDestinationResolver {

    private const val TAG = "DownloadDestinationResolver"

    /**
     * Returns the destination string to write to — a `content://` URI on
     * API 29+ (success path), or a filesystem path string otherwise.
     */
    fun resolve(context: Context, safeName: String): String {
        // MediaStore.Downloads and RELATIVE_PATH exist only from API 29 (Q). Older versions go
        // straight to a file path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val uri = insertPendingEntry(context, safeName)
            if (uri != null) return uri.toString()
            Log.w(TAG, "MediaStore insert failed for $safeName — falling back to raw file path")
        }
        // Both the pre-Q case and a failed insert end up in the public Downloads/Bioscope
        // directory.
        return legacyFilePath(safeName).absolutePath
    }

    /** File under the public Downloads/Bioscope directory, created if missing. */
    private fun legacyFilePath(safeName: String): File {
        val dir = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            "Bioscope",
        )
        // Creates any missing parent directories. An existing directory is left as it is.
        if (!dir.exists()) dir.mkdirs()
        return File(dir, safeName)
    }

    private fun insertPendingEntry(context: Context, safeName: String): Uri? {
        return try {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, safeName)
                // The entry lands under Download/Bioscope/. The trailing slash marks the last
                // segment as a directory.
                put(MediaStore.Downloads.RELATIVE_PATH, "Download/Bioscope/")
                put(MediaStore.Downloads.MIME_TYPE, guessMimeType(safeName))
                // IS_PENDING = 1 hides the entry from other apps until markComplete sets it back
                // to 0.
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            context.contentResolver.insert(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                values,
            )
        } catch (e: Exception) {
            Log.e(TAG, "insertPendingEntry failed for $safeName", e)
            // A null result, whether from an exception or a null insert, makes resolve fall back
            // to a file path.
            null
        }
    }

    /**
     * For outputs written through MediaStore, clears the pending flag so
     * the file is fully visible to the system.
     */
    fun markComplete(context: Context, fileOrUri: String) {
        if (!isContentUri(fileOrUri)) return
        try {
            val values = ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }
            context.contentResolver.update(Uri.parse(fileOrUri), values, null, null)
        } catch (e: Exception) {
            // Failures are only logged. The file stays written but may remain pending.
            Log.w(TAG, "markComplete failed for $fileOrUri", e)
        }
    }

    fun isContentUri(fileOrUri: String): Boolean =
        fileOrUri.startsWith("content://")

    private fun guessMimeType(fileName: String): String {
        // The extension is lowercased before lookup, e.g. "Clip.MP4" looks up "mp4". Unknown or
        // empty extensions default to video/mp4.
        val ext = MimeTypeMap.getFileExtensionFromUrl(fileName)
            .ifEmpty { fileName.substringAfterLast('.', "") }
        return MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(ext.lowercase()) ?: "video/mp4"
    }
}
