/*
 * Provides the MiPush channel for MIUI devices, bridging the SDK's callback-based registration
 * into a suspend request. request calls registerPush and then either resumes at once with a cached
 * result or parks a lazy job. onTokenResult stores the token and starts that job so the waiting
 * coroutine resumes, and pushResult and waitTask are the state the two methods share.
 */
package com.draretra.lib.push.mi

import android.content.Context
import android.os.Bundle
import android.text.TextUtils

import com.draretra.lib.push.IPush
import com.draretra.lib.push.PushManager
import com.draretra.lib.push.PushResult
import com.draretra.lib.push.core.LogUtils
import com.draretra.lib.push.core.RomUtil
import com.xiaomi.mipush.sdk.MiPushClient
import com.xiaomi.mipush.sdk.MiPushMessage

import kotlin.coroutines.resume

import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class MiPush : IPush(TYPE.toByte()) {
    companion object {
        const val TAG = "MiPush"
        const val TYPE = 5
    }

    var waitTask: Job? = null
    /**
     * Last token result seen; once it is set, later requests resume with it without waiting.
     */
    var pushResult: PushResult? = null

    override fun guessConditional(context: Context, areaCode: String?): Boolean {
        return RomUtil.isMiui()

    }

    override suspend fun request(context: Context): PushResult {
        return suspendCancellableCoroutine { continuation ->
            val json = PushManager.instance.getPushConfig("xiaomi");
            MiPushClient.registerPush(context, json?.optString("APP_ID"), json?.optString("APP_KEY"))
            if(pushResult != null){
                LogUtils.i(TAG,"request resume result direct")
                continuation.resume(pushResult!!)
            }else {
                // Started from onTokenResult once the token arrives
                waitTask = GlobalScope.launch(Dispatchers.Unconfined, CoroutineStart.LAZY) {
                    // Unconfined runs this body on the thread that calls start, so the
                    // continuation resumes from inside onTokenResult.
                    LogUtils.i(TAG,"request task start:${pushResult?.token}")
                    if (pushResult != null) {
                        continuation.resume(pushResult!!)
                    }
                    waitTask = null
                }
            }
        }

    }

    override fun onTokenResult(result: PushResult) {
        LogUtils.i(TAG,"onTokenResult result:${result.token}")
        // A repeated identical token is ignored, so the waiting job or the callback fires only
        // when the token changes.
        if(pushResult == null || !TextUtils.equals(pushResult!!.token,result.token)) {
            pushResult = result
            if (waitTask != null) {
                waitTask?.start()
            } else {
                // With no request waiting, a changed token goes to pluginCallback, if one is set.
                pluginCallback?.onNewToken(pushResult!!)
            }
        }
    }

    override fun inflatePushDataFromBundle(bundle: Bundle?): Map<String, String> {
        // Reads the MiPushMessage stored under "key_message" and returns its extra map, and a null
        // bundle or a missing key gives an empty map.
        return bundle?.getSerializable("key_message")?.let {
            (it as MiPushMessage).extra
        }?: LinkedHashMap<String,String>()
    }
}
