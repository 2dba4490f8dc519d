// Stand-in for vivo's UPS manager: registering makes a regId for this app and its credentials (or
// an error code when one is missing) and ends PushClient's registration; callbacks run on the main thread.
package com.vivo.push.ups;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import com.vivo.push.PushClient;
import java.util.UUID;

public class VUpsManager {
    private static final int ERROR_CREDENTIALS_MISSING = 10002;
    private static final VUpsManager INSTANCE = new VUpsManager();

    public static VUpsManager getInstance() {
        return INSTANCE;
    }

    public void turnOnPush(Context context, UPSTurnCallback callback) {
        PushClient.getInstance(context).turnOnPush(state -> callback.onResult(new TokenResult(state, null)));
    }

    public void registerToken(Context context, String appId, String appKey, String appSecret, UPSRegisterCallback callback) {
        String regId = null;
        if (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appKey) && !TextUtils.isEmpty(appSecret)) {
            String seed = context.getPackageName() + ":" + appId + ":" + appKey + ":" + appSecret;
            regId = UUID.nameUUIDFromBytes(seed.getBytes()).toString();
        }
        TokenResult result = new TokenResult(regId != null ? 0 : ERROR_CREDENTIALS_MISSING, regId);
        PushClient.getInstance(context).setRegistration(result.getReturnCode(), regId);
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
