/*
 * Plays both ends of the ht_cryptography channel. The app answers through send, and CryptoServer
 * holds the server's X25519 key and the AES-GCM derived from the shared secret. Encryption and
 * decryption only line up once the app has been given the server key.
 */
package com.draretra.flutter.ht_cryptography

import android.os.Build
import com.bravino.CryptoServer
import com.bravino.launchApp
import com.bravino.send
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HtCryptographyPluginTest {
    private val crypto = "ht_cryptography"

    @Test
    fun keyExchangeThenEncryptsForTheServerAndDecryptsFromIt() {
        val app = launchApp()
        val server = CryptoServer()
        // Passing the server's public key makes the client generate its own key pair.
        assertTrue(app.send(crypto, "generateX25519PubKey", server.publicKey).answered)
        val keys = app.send(crypto, "getClientPublicKey", null).value as String
        // getClientPublicKey answers the server's key followed by the client's, so removing that
        // prefix leaves the client's Base64 public key.
        assertTrue(keys.startsWith(server.publicKey))
        val aead = server.aeadWith(keys.removePrefix(server.publicKey))

        // What the client seals must open with the server's AEAD, and what the server seals must
        // open on the client, with no associated data on either side.
        val sealed = app.send(crypto, "encryptApiEncBin", "hello").value as ByteArray
        assertEquals("hello", String(aead.decrypt(sealed, null)))
        val fromServer = aead.encrypt("from the server".toByteArray(), null)
        assertEquals("from the server", app.send(crypto, "decryptApiEncBin", fromServer).value)
    }

    @Test
    fun answersMissingArgumentsCallsBeforeKeyExchangeAndOtherMethods() {
        val app = launchApp()
        for (method in listOf("generateX25519PubKey", "encryptApiEncBin", "decryptApiEncBin")) {
            // A null argument is answered with error code -2.
            assertEquals(method, "-2", app.send(crypto, method, null).errorCode)
        }
        // Before any key exchange, encrypting and asking for the key both answer success with null
        // rather than an error.
        for (method in listOf("encryptApiEncBin", "getClientPublicKey")) {
            val reply = app.send(crypto, method, "hello")
            assertTrue(method, reply.answered && reply.errorCode == null)
            assertNull(method, reply.value)
        }
        assertEquals("Android ${Build.VERSION.RELEASE}", app.send(crypto, "getPlatformVersion", null).value)
        assertTrue(app.send(crypto, "unknown", null).notImplemented)
    }
}
