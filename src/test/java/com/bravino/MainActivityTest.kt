/*
 * Drives the app's tokenizer method channel as the Dart side would, through the send helper, and
 * checks the replies.
 */
package com.bravino

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val tokenizer = "com.draretra.dev/flutter_tokenizer"

    @Test
    fun startRegistersTheTokenizerChannel() {
        val reply = launchApp().send(tokenizer, "wordBoundary", "Hi there")
        assertEquals(listOf("Hi", " ", "there"), reply.value)
    }

    @Test
    fun tokenizerSplitsSentencesInOrderAndAnswersBadCalls() {
        val app = launchApp()
        // Repeated sentences stay separate entries, in order; each sentence, trailing space
        // included, maps to its tokens, with punctuation and spaces kept as tokens.
        val sentences = app.send(tokenizer, "wordBoundariesWithSentences", "Go now. Go now. Stop.").value as List<*>
        assertEquals(
            listOf(
                mapOf("Go now. " to listOf("Go", " ", "now", ".", " ")),
                mapOf("Go now. " to listOf("Go", " ", "now", ".", " ")),
                mapOf("Stop." to listOf("Stop", "."))
            ),
            sentences
        )
        // A null and a non-string argument both get a success reply carrying null rather than an
        // error.
        for (argument in listOf(null, 42)) {
            val reply = app.send(tokenizer, "wordBoundary", argument)
            assertTrue(reply.answered)
            assertNull(reply.value)
        }
        assertTrue(app.send(tokenizer, "unknown", "text").notImplemented)
    }
}
