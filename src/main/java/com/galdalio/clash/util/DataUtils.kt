package com.galdalio.clash.util

import java.io.File

object DataUtils {

    /**
     * Deletes one file; false when it is missing, a directory, or could not be removed.
     */
    @JvmStatic
    fun deleteFile(path: String): Boolean {
        val file = File(path)
        // isFile comes first so a directory, even an empty one, is never deleted.
        return file.isFile && file.delete()
    }

    /**
     * Paths of the files directly inside dir (no sub-directories), empty when dir is missing.
     */
    @JvmStatic
    fun getAllFilePath(dir: String): List<String> {
        // listFiles gives null for a missing path, a non-directory or an I/O error.
        val files = File(dir).listFiles() ?: return emptyList()
        return files.filter { it.isFile }.map { it.path }
    }
}
