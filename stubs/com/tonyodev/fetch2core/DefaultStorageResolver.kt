// Stand-in for the Fetch download library: only the members this project calls, written for this
// project. Opens download targets (plain paths or content:// URIs) for writing without truncating.
package com.tonyodev.fetch2core

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

open class DefaultStorageResolver(val context: Context, val defaultTempDir: String) {

    /** A plain path is opened with RandomAccessFile "rw" (parents created, nothing truncated). */
    open fun getRequestOutputResourceWrapper(request: Downloader.ServerRequest): OutputResourceWrapper {
        val file = request.file
        if (file.startsWith("content://")) {
            val pfd = context.contentResolver.openFileDescriptor(Uri.parse(file), "rw")
                ?: throw FileNotFoundException("Cannot open $file")
            val out = FileOutputStream(pfd.fileDescriptor)
            return ChannelOutput(out.channel) { out.close(); pfd.close() }
        }
        File(file).absoluteFile.parentFile?.mkdirs()
        val raf = RandomAccessFile(file, "rw")
        return ChannelOutput(raf.channel) { raf.close() }
    }

    open fun fileExists(file: String): Boolean {
        if (file.isEmpty()) return false
        if (!file.startsWith("content://")) return File(file).exists()
        return try {
            context.contentResolver.openFileDescriptor(Uri.parse(file), "r")?.use { true } ?: false
        } catch (e: Exception) {
            false
        }
    }

    /** Sets a plain file's length to [contentLength]. content:// targets are left alone. */
    open fun preAllocateFile(file: String, contentLength: Long): Boolean {
        if (file.startsWith("content://") || contentLength <= 0) return true
        return try {
            File(file).absoluteFile.parentFile?.mkdirs()
            RandomAccessFile(file, "rw").use { if (it.length() != contentLength) it.setLength(contentLength) }
            true
        } catch (e: Exception) {
            false
        }
    }

    private class ChannelOutput(
        private val channel: FileChannel,
        private val release: () -> Unit,
    ) : OutputResourceWrapper() {
        override fun write(byteArray: ByteArray, offSet: Int, length: Int) {
            val buffer = ByteBuffer.wrap(byteArray, offSet, length)
            while (buffer.hasRemaining()) channel.write(buffer)
        }

        override fun setWriteOffset(offset: Long) {
            channel.position(offset)
        }

        override fun flush() {
            // Writes go straight to the file descriptor; nothing is buffered here.
        }

        override fun close() {
            try {
                channel.close()
            } finally {
                release()
            }
        }
    }
}
