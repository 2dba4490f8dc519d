package com.draretra.lib.crypt.tea

import com.draretra.base.util.DataUtils
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test

// A plain JUnit test: TeaUtils needs no Android once its native library loads from java.library.path.
// The JVM binds a native library to one class loader, so TeaUtils is used outside Robolectric's sandboxes.
class TeaUtilsTest {
    private val key = "secret key".toByteArray()

    @Test
    fun decryptWithTheSameKeyGivesTheDataBack() {
        for (size in listOf(0, 8, 13)) {
            val data = ByteArray(size) { (it * 7 + 1).toByte() }
            val encrypted = TeaUtils.xTEAEncrypt(data, key)
            assertEquals(size / 8 * 8 + 8, encrypted.size)
            assertArrayEquals(data, TeaUtils.xTEADecrypt(encrypted, key))
            assertFalse(data.contentEquals(TeaUtils.xTEADecrypt(encrypted, "other key".toByteArray())))
        }
    }

    @Test
    fun inputThatIsNotWholeBlocksGivesNull() {
        assertNull(TeaUtils.xTEADecrypt(ByteArray(13), key))
    }

    @Test
    fun firstBlockIsThePublishedXteaVector() {
        // Published XTEA vector: key 000102..0f, plaintext "ABCDEFGH" -> 497df3d072612cb5.
        // Only the first 16 bytes of the password make the key.
        val pwd = ByteArray(20) { it.toByte() }
        val encrypted = TeaUtils.xTEAEncrypt("ABCDEFGH".toByteArray(), pwd)
        assertEquals("497df3d072612cb5", DataUtils.bytesToHexString(encrypted.copyOf(8)))
    }
}
