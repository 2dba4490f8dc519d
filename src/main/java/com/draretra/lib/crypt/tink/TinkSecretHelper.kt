package com.draretra.lib.crypt.tink

import com.google.crypto.tink.subtle.AesGcmJce
import com.google.crypto.tink.subtle.Base64
import com.google.crypto.tink.subtle.Hkdf
import com.google.crypto.tink.subtle.X25519

/**
 * A fresh client X25519 key pair and the secret it shares with one server: AES-GCM under a key
 * derived from that secret with HKDF-SHA256 (no salt, no info, 32 bytes).
 */
class TinkSecretHelper private constructor(private val clientPublicKey: ByteArray, sharedSecret: ByteArray) {
    private val aead = AesGcmJce(Hkdf.computeHkdf("HMACSHA256", sharedSecret, ByteArray(0), ByteArray(0), 32))

    fun readClientPublicKey(): String = Base64.encode(clientPublicKey)

    /** The output is the 12-byte nonce, then the ciphertext and its tag. */
    fun encryptApiEncBin(data: ByteArray): ByteArray = aead.encrypt(data, null)

    fun decryptApiEncBin(data: ByteArray): ByteArray = aead.decrypt(data, null)

    companion object {
        /** [serverPub] is the server's raw 32-byte X25519 public key in Base64. */
        fun with(serverPub: String): TinkSecretHelper {
            val privateKey = X25519.generatePrivateKey()
            val sharedSecret = X25519.computeSharedSecret(privateKey, Base64.decode(serverPub))
            return TinkSecretHelper(X25519.publicFromPrivate(privateKey), sharedSecret)
        }
    }
}
