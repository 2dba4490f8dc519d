package com.bravino

import com.google.crypto.tink.subtle.Base64
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Starts the app: launches MainActivity and, playing the Dart side, sends the tokenizer's calls,
 * then the cryptography channel's calls with a server key pair made as the server would.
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

        val crypto = "ht_cryptography"
        val server = CryptoServer()
        println("generateX25519PubKey -> ${app.send(crypto, "generateX25519PubKey", server.publicKey).value}")
        val keys = app.send(crypto, "getClientPublicKey", null).value as String
        println("getClientPublicKey -> $keys")
        val aead = server.aeadWith(keys.removePrefix(server.publicKey))
        val sealed = app.send(crypto, "encryptApiEncBin", text).value as ByteArray
        println("encryptApiEncBin -> ${Base64.encode(sealed)} (the server reads: ${String(aead.decrypt(sealed, null))})")
        val fromServer = aead.encrypt(text.toByteArray(), null)
        println("decryptApiEncBin -> ${app.send(crypto, "decryptApiEncBin", fromServer).value}")
        println("getPlatformVersion -> ${app.send(crypto, "getPlatformVersion", null).value}")
    }
}
