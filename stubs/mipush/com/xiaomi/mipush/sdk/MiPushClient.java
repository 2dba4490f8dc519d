// Stand-in for MiPush's client: registering makes a regId for this app and its credentials, or an
// error code when they are missing, and broadcasts the result to the app's PushMessageReceiver.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import java.util.Collections;
import java.util.UUID;

public class MiPushClient {
    static final String COMMAND_REGISTER = "register";
    private static final long ERROR_AUTHENTICATION = 70000002L;

    public static void registerPush(Context context, String appId, String appKey) {
        MiPushCommandMessage result;
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
            result = new MiPushCommandMessage(COMMAND_REGISTER, null, ERROR_AUTHENTICATION, "app id or app key missing");
        } else {
            String seed = context.getPackageName() + ":" + appId + ":" + appKey;
            String regId = UUID.nameUUIDFromBytes(seed.getBytes()).toString();
            result = new MiPushCommandMessage(COMMAND_REGISTER, Collections.singletonList(regId), 0L, null);
        }
        Intent intent = new Intent(PushMessageReceiver.ACTION).setPackage(context.getPackageName());
        context.sendBroadcast(intent.putExtra(PushMessageReceiver.KEY_COMMAND, result));
    }
}
