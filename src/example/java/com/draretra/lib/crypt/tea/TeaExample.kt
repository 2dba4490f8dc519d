package com.draretra.lib.crypt.tea

import com.draretra.base.util.DataUtils
import org.junit.Test

/**
 * Encrypts your text with your key by TeaUtils' keyed XTEA, prints the hex, then decrypts it back.
 * Run with: mvn -q test -Dtest=TeaExample -Dtext="your text" -Dkey="your key"
 */
class TeaExample {
    @Test
    fun run() {
        val text = System.getProperty("text") ?: "Hello, XTEA!"
        val key = (System.getProperty("key") ?: "my key").toByteArray()
        val encrypted = TeaUtils.xTEAEncrypt(text.toByteArray(), key)
        println("encrypted -> ${DataUtils.bytesToHexString(encrypted)}")
        println("decrypted -> ${String(TeaUtils.xTEADecrypt(encrypted, key))}")
    }
}
