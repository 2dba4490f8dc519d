package com.draretra.base.util

import java.io.File
import java.security.MessageDigest

object FileUtils {

    /**
     * Deletes everything inside the folder and keeps the folder. False when something stays.
     */
    fun deleteFilesInDir(dirPath: String): Boolean {
        val children = File(dirPath).listFiles() ?: return false
        return children.all { it.deleteRecursively() }
    }

    /**
     * Size of everything under the folder, in MB (1024 * 1024 bytes).
     */
    fun getFolderSize(file: File): Float {
        val bytes = file.walkTopDown().filter { it.isFile }.sumOf { it.length() }
        return bytes / (1024f * 1024f)
    }

    fun deleteFile(filePath: String?): Boolean = filePath != null && deleteFile(File(filePath))

    /**
     * True when the file is gone afterwards, also when it was never there.
     */
    fun deleteFile(file: File?): Boolean = file != null && (!file.exists() || file.delete())

    /**
     * True when the folder exists afterwards; false when the path is a file or can't be made.
     */
    fun createOrExistsDir(dirPath: String): Boolean {
        val dir = File(dirPath)
        return if (dir.exists()) dir.isDirectory else dir.mkdirs()
    }

    /**
     * Uppercase hex md5 of the file's bytes, or null when it can't be read.
     */
    fun getFileMD5ToString(file: File): String? {
        if (!file.isFile) return null
        val digest = MessageDigest.getInstance("MD5").digest(file.readBytes())
        return DataUtils.bytesToHexString(digest)?.uppercase()
    }

    /**
     * Writes the bytes over the file, creating its folder.
     */
    fun writeToFile(bytes: ByteArray, file: File): Boolean {
        return try {
            file.parentFile?.mkdirs()
            file.writeBytes(bytes)
            true
        } catch (e: Exception) {
            false
        }
    }
}
