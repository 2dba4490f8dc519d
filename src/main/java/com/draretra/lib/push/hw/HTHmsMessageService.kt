/*
 * Receives HMS token callbacks and passes each token to PushManager as a PushResult tagged with
 * HWPush.TYPE, with no error code or message set.
 */
package com.draretra.lib.push.hw

import android.os.Bundle

import com.draretra.lib.push.PushManager
import com.draretra.lib.push.PushResult
import com.draretra.lib.push.core.LogUtils
import com.huawei.hms.push.HmsMessageService

class HTHmsMessageService : HmsMessageService() {
    override fun onNewToken(token: String?) {
        super.onNewToken(token)
        LogUtils.i("HTHmsMessageService","onNewToken:$token")
        PushManager.instance.onTokenResult(PushResult(type = HWPush.TYPE, token = token))
    }

    /**
     * This overload logs with its own label but forwards the same result, and the bundle itself is
     * never read.
     */
    override fun onNewToken(token: String?, bundle: Bundle?) {
        super.onNewToken(token, bundle)
        LogUtils.i("HTHmsMessageService","onNewToken 1:$token")
        PushManager.instance.onTokenResult(PushResult(type = HWPush.TYPE, token = token))
    }


}
