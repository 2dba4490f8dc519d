// Stand-in for HMS Push's token client: a token made for this app and its app id, or an
// ApiException when the app id is missing.
package com.huawei.hms.aaid;

import android.content.Context;
import android.text.TextUtils;
import com.huawei.hms.common.ApiException;
import java.util.UUID;

public class HmsInstanceId {
    private static final int ERROR_ARGUMENTS_INVALID = 907135000;

    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context;
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context.getApplicationContext());
    }

    public String getToken(String appId, String scope) throws ApiException {
        if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(scope)) {
            throw new ApiException(ERROR_ARGUMENTS_INVALID, "app id or scope is empty");
        }
        String seed = context.getPackageName() + ":" + appId + ":" + scope;
        return UUID.nameUUIDFromBytes(seed.getBytes()).toString().replace("-", "");
    }
}
