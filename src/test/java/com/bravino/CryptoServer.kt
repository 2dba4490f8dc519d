package com.bravino

import com.google.crypto.tink.Aead
import com.google.crypto.tink.subtle.AesGcmJce
import com.google.crypto.tink.subtle.Base64
import com.google.crypto.tink.subtle.Hkdf
import com.google.crypto.tink.subtle.X25519

/** Plays the server of the `ht_cryptography` channel: its X25519 key pair and the AES-GCM it shares with a client. */
class CryptoServer {
    private val privateKey = X25519.generatePrivateKey()
    val publicKey: String = Base64.encode(X25519.publicFromPrivate(privateKey))

    /** The AES-GCM that the server shares with the client whose Base64 public key is [clientPub]. */
    fun aeadWith(clientPub: String): Aead {
        val sharedSecret = X25519.computeSharedSecret(privateKey, Base64.decode(clientPub))
        return AesGcmJce(Hkdf.computeHkdf("HMACSHA256", sharedSecret, ByteArray(0), ByteArray(0), 32))
    }
}
