package com.obvoza.cmofficial

import android.content.Context
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants
import android.util.Log
import com.tonyodev.fetch2core.DefaultStorageResolver
import com.tonyodev.fetch2core.Downloader
import com.tonyodev.fetch2core.OutputResourceWrapper
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

/**
 * Storage resolver that writes content:// targets through a ParcelFileDescriptor-backed
 * wrapper which seeks to the requested write offset, so resumed bytes land in place.
 */
class ResumeSafeStorageResolver(context: Context, defaultTempDir: String) :
    DefaultStorageResolver(context, defaultTempDir) {

    override fun getRequestOutputResourceWrapper(request: Downloader.ServerRequest): OutputResourceWrapper {
        val file = request.file
        // The prefix check is case-sensitive.
        if (file.startsWith("content://")) {
            return openContentUri(file)
        }
        return super.getRequestOutputResourceWrapper(request)
    }

    override fun fileExists(file: String): Boolean {
        if (file.isEmpty()) return false
        return try {
            if (file.startsWith("content://")) {
                val uri = Uri.parse(file)
                // The descriptor is closed at once by use, and any exception, such as a missing
                // URI or a denied permission, is logged and counted as absent.
                context.contentResolver.openFileDescriptor(uri, "r")?.use { true } ?: false
            } else {
                File(file).exists()
            }
        } catch (e: Exception) {
            Log.w(TAG, "fileExists failed for $file", e)
            false
        }
    }

    override fun preAllocateFile(file: String, contentLength: Long): Boolean {
        if (file.startsWith("content://")) {
            // Reports success without allocating, so the target keeps whatever length it already
            // has.
            return true
        }
        return super.preAllocateFile(file, contentLength)
    }

    private fun openContentUri(file: String): OutputResourceWrapper {
        val uri = Uri.parse(file)
        // A provider returning a null descriptor becomes a FileNotFoundException for the caller.
        val pfd = context.contentResolver.openFileDescriptor(uri, "rw")
            ?: throw FileNotFoundException("Cannot open $file for resume-safe write")
        return ContentUriOutputResourceWrapper(pfd)
    }

    private class ContentUriOutputResourceWrapper(
        private val pfd: ParcelFileDescriptor
    ) : OutputResourceWrapper() {

        /**
         * The stream and the channel share one descriptor and one file position, so seeking either
         * one moves both.
         */
        private val output = FileOutputStream(pfd.fileDescriptor)
        private val channel: FileChannel = output.channel

        override fun write(byteArray: ByteArray, offSet: Int, length: Int) {
            val buffer = ByteBuffer.wrap(byteArray, offSet, length)
            // A single channel write may take only part of the buffer, so it loops until the whole
            // slice is written.
            while (buffer.hasRemaining()) {
                channel.write(buffer)
            }
        }

        override fun setWriteOffset(offset: Long) {
            // Negative offsets are ignored, which leaves the position unchanged.
            if (offset < 0) return
            try {
                Os.lseek(pfd.fileDescriptor, offset, OsConstants.SEEK_SET)
            } catch (_: Exception) {
                // Fall back to FileChannel positioning below.
            }
            channel.position(offset)
        }

        override fun flush() {
            output.flush()
            try {
                // force(false) asks for the data to be synced without its metadata, and a failure
                // there is ignored.
                channel.force(false)
            } catch (_: Exception) {
                // Best-effort; the descriptor is still synced below.
            }
            try {
                pfd.fileDescriptor.sync()
            } catch (_: Exception) {
                // Best-effort sync.
            }
        }

        override fun close() {
            // Each step has its own try, so a failure to flush or close the stream still lets the
            // descriptor close; all errors are discarded.
            try {
                flush()
            } catch (_: Exception) {
            }
            try {
                output.close()
            } catch (_: Exception) {
            }
            try {
                pfd.close()
            } catch (_: Exception) {
            }
        }
    }

    companion object {
        private const val TAG = "ResumeSafeStorage"
    }
}
