package com.draretra.lib.lua.utils

import com.draretra.base.util.FileUtils
import java.io.File

object MD5 {
    /**
     * Lowercase hex md5 of the file's bytes, or null when it can't be read.
     */
    fun md5File(file: File): String? = FileUtils.getFileMD5ToString(file)?.lowercase()
}
