/*
 * Declares native methods served by the library loaded in the static block, plus two Java wrappers
 * that forward to the key-taking encrypt and decrypt natives. Every native method is static
 * synchronized, so calls from all threads run one at a time under the class lock.
 */
package com.draretra.lib.crypt.tea;

import android.content.Context;
import android.util.Log;

public class TeaUtils {

    static {
        // A load failure is only logged, so the class still initializes and a later native call
        // throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("draretra-tea");
        } catch (UnsatisfiedLinkError e) {
            Log.e("NativeLoader", e.toString());
        }
    }

    public static synchronized native String xInitValue(Context context);

    public static synchronized native String xConnInfo(Context context, String first, String second);

    public static synchronized native String getVI(Context context);

    public static synchronized native long currentTimeMillis(long time);

    public static synchronized native byte[] xTEAEncryptWithApi(byte[] data);

    public static synchronized native byte[] xTEADecryptWithApi(byte[] data);

    public static synchronized native byte[] xTEAEncryptWithKey(byte[] data, byte[] pwd);

    public static synchronized native byte[] xTEADecryptWithKey(byte[] data, byte[] pwd);

    public static byte[] xTEADecrypt(byte[] data, byte[] pwd) {
        return xTEADecryptWithKey(data, pwd);
    }

    public static byte[] xTEAEncrypt(byte[] data, byte[] pwd) {
        return xTEAEncryptWithKey(data, pwd);
    }
}
