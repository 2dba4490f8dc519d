/*
 * Plain JUnit tests of DataUtils and RegexUtils, with no Android runtime needed.
 */
package com.draretra.base.util

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UtilsTest {
    @Test
    fun hexOfBytes() {
        // Both null and an empty array give null, not an empty string.
        assertNull(DataUtils.bytesToHexString(null))
        assertNull(DataUtils.bytesToHexString(ByteArray(0)))
        assertEquals("0aff", DataUtils.bytesToHexString(byteArrayOf(0x0A, 0xFF.toByte())))
    }

    @Test
    fun compressThenDecompressGivesTheInputBack() {
        assertNull(DataUtils.compress(null))
        val short = "hello".toByteArray()
        // 5000 bytes of a repeating pattern, next to a 5-byte input, so the round trip is checked
        // on a larger buffer too.
        val long = ByteArray(5000) { (it * 31 % 251).toByte() }
        for (data in listOf(short, long)) {
            assertArrayEquals(data, DataUtils.decompressByte(DataUtils.compress(data)!!))
        }
    }

    @Test
    fun regexRules() {
        // The empty string counts as numeric but not as a Latin word; punctuation and spaces pass
        // isLatinWord, while an accented letter fails it.
        assertTrue(RegexUtils.isNumeric(""))
        assertFalse(RegexUtils.isNumeric("12a"))
        assertTrue(RegexUtils.isNumeric("123"))
        assertFalse(RegexUtils.isLatinWord(""))
        assertTrue(RegexUtils.isLatinWord("hello, world!"))
        assertFalse(RegexUtils.isLatinWord("héllo"))
    }
}
