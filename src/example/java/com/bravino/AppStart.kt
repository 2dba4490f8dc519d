package com.bravino

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app: launches MainActivity and, playing the Dart side, sends the tokenizer's calls.
 * Run with: mvn -q test -Dtest=AppStart -Dtext="your text"
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val text = System.getProperty("text") ?: "Hi there. Hi there."
        val app = launchApp()
        val channel = "com.draretra.dev/flutter_tokenizer"
        for (method in listOf("wordBoundary", "wordBoundariesWithSentences")) {
            println("$method -> ${app.send(channel, method, text).value}")
        }
    }
}
