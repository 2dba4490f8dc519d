// Stand-in for HeytapPush's client: push is supported on the brands that run ColorOS; registering
// makes a registerID for this app and its credentials, or an error code when they are missing,
// and hands it to the ICallBackResultService on the main thread.
package com.heytap.msp.push;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import com.heytap.msp.push.callback.ICallBackResultService;
import java.util.Arrays;
import java.util.UUID;

public class HeytapPushManager {
    private static final int ERROR_APP_KEY_INVALID = 14;

    public static boolean isSupportPush(Context context) {
        return Arrays.asList("oppo", "oneplus", "realme").contains(Build.BRAND.toLowerCase());
    }

    public static void register(Context context, String appKey, String appSecret, ICallBackResultService callback) {
        String seed = context.getPackageName() + ":" + appKey + ":" + appSecret;
        String registerId = UUID.nameUUIDFromBytes(seed.getBytes()).toString();
        boolean missing = TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret);
        new Handler(Looper.getMainLooper()).post(() ->
                callback.onRegister(missing ? ERROR_APP_KEY_INVALID : 0, missing ? null : registerId));
    }
}
