/*
 * The native library draretra-tea for com.draretra.lib.crypt.tea.TeaUtils: the keyed XTEA calls only.
 * XTEA (64-bit blocks, 32 cycles, big-endian words), the key being the first 16 bytes of pwd,
 * zero-padded; PKCS#7 padding, each 8-byte block enciphered on its own.
 * The other natives of TeaUtils are not implemented (see the README).
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define DELTA 0x9E3779B9u

static uint32_t get32(const unsigned char *p) {
    return (uint32_t) p[0] << 24 | (uint32_t) p[1] << 16 | (uint32_t) p[2] << 8 | p[3];
}

static void put32(unsigned char *p, uint32_t v) {
    p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v;
}

static void xtea_block(unsigned char *b, const uint32_t k[4], int decrypt) {
    uint32_t v0 = get32(b), v1 = get32(b + 4), sum = decrypt ? DELTA * 32 : 0;
    for (int i = 0; i < 32; i++) {
        if (decrypt) {
            v1 -= (((v0 << 4) ^ (v0 >> 5)) + v0) ^ (sum + k[(sum >> 11) & 3]);
            sum -= DELTA;
            v0 -= (((v1 << 4) ^ (v1 >> 5)) + v1) ^ (sum + k[sum & 3]);
        } else {
            v0 += (((v1 << 4) ^ (v1 >> 5)) + v1) ^ (sum + k[sum & 3]);
            sum += DELTA;
            v1 += (((v0 << 4) ^ (v0 >> 5)) + v0) ^ (sum + k[(sum >> 11) & 3]);
        }
    }
    put32(b, v0);
    put32(b + 4, v1);
}

/* Enciphers (decrypt 0) or deciphers buf's n bytes, n a multiple of 8, in place. */
static void xtea(JNIEnv *env, jbyteArray pwd, unsigned char *buf, jsize n, int decrypt) {
    unsigned char key[16] = {0};
    uint32_t k[4];
    jsize len = (*env)->GetArrayLength(env, pwd);
    (*env)->GetByteArrayRegion(env, pwd, 0, len < 16 ? len : 16, (jbyte *) key);
    for (int i = 0; i < 4; i++) {
        k[i] = get32(key + 4 * i);
    }
    for (jsize i = 0; i < n; i += 8) {
        xtea_block(buf + i, k, decrypt);
    }
}

JNIEXPORT jbyteArray JNICALL
Java_com_draretra_lib_crypt_tea_TeaUtils_xTEAEncryptWithKey(JNIEnv *env, jclass cls, jbyteArray data, jbyteArray pwd) {
    jsize len = (*env)->GetArrayLength(env, data);
    jsize n = len / 8 * 8 + 8;
    unsigned char *buf = malloc(n);
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) buf);
    memset(buf + len, n - len, n - len);
    xtea(env, pwd, buf, n, 0);
    jbyteArray out = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, out, 0, n, (jbyte *) buf);
    free(buf);
    return out;
}

JNIEXPORT jbyteArray JNICALL
Java_com_draretra_lib_crypt_tea_TeaUtils_xTEADecryptWithKey(JNIEnv *env, jclass cls, jbyteArray data, jbyteArray pwd) {
    jsize n = (*env)->GetArrayLength(env, data);
    if (n == 0 || n % 8 != 0) {
        return NULL;
    }
    unsigned char *buf = malloc(n);
    (*env)->GetByteArrayRegion(env, data, 0, n, (jbyte *) buf);
    xtea(env, pwd, buf, n, 1);
    jbyteArray out = NULL;
    int pad = buf[n - 1], ok = pad >= 1 && pad <= 8;
    for (int i = 1; ok && i <= pad; i++) {
        ok = buf[n - i] == pad;
    }
    if (ok) {
        out = (*env)->NewByteArray(env, n - pad);
        (*env)->SetByteArrayRegion(env, out, 0, n - pad, (jbyte *) buf);
    }
    free(buf);
    return out;
}
