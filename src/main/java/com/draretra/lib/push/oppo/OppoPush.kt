/*
 * Registers the app with the Heytap push service and turns the callback outcome into a PushResult
 * for the shared push manager. The request suspends the caller until the register or error
 * callback reports back, reading the app key and secret from the "oppo" push config. Support is
 * decided by the Heytap SDK alone, and bundle extras are flattened into a string map.
 */
package com.draretra.lib.push.oppo

import android.content.Context
import android.os.Bundle

import com.draretra.lib.push.IPush
import com.draretra.lib.push.PushManager
import com.draretra.lib.push.PushResult
import com.draretra.lib.push.core.LogUtils
import com.heytap.msp.push.HeytapPushManager
import com.heytap.msp.push.callback.ICallBackResultService

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

class OppoPush : IPush(TYPE.toByte()) {
    companion object{
        const val TAG = "OppoPush"
        const val TYPE = 4
    }

    /**
     * The area code is ignored; only the SDK's own support check decides.
     */
    override fun guessConditional(context: Context, areaCode: String?): Boolean {
        return HeytapPushManager.isSupportPush(context)
    }

    /**
     * onRegister and onError resume the continuation, onError with a failed result. The other
     * callbacks leave it suspended until it is cancelled.
     */
    override suspend fun request(context: Context): PushResult = suspendCancellableCoroutine { continuation ->
        val config = PushManager.instance.getPushConfig("oppo")
        // A missing config passes null for both the key and the secret to the SDK.
        HeytapPushManager.register(context, config?.optString("APP_KEY"),
                config?.optString("APP_SECRET"), object : ICallBackResultService {
            override fun onRegister(responseCode: Int, registerID: String?) {
                // Only resume while the continuation is still active
                LogUtils.i(TAG, "request onRegister isActive = ${continuation.isActive}")
                if (!continuation.isActive) return
                // Only code 0 carries the register ID, e.g. (0, "abc") gives PushResult(0, null,
                // 4, "abc"); any other code yields a null token.
                if (responseCode == 0) {
                    continuation.resume(PushResult(responseCode, null, TYPE, registerID))
                } else {
                    continuation.resume(PushResult(responseCode, null, TYPE, null))
                }
            }

            override fun onUnRegister(responseCode: Int) {
            }

            override fun onGetPushStatus(responseCode: Int, status: Int) {
            }

            override fun onGetNotificationStatus(responseCode: Int, status: Int) {
            }

            override fun onSetPushTime(responseCode: Int, pushTime: String?) {
            }

            override fun onError(code: Int, message: String?) {
                if (continuation.isActive) continuation.resume(PushResult(code, message, TYPE, null))
            }

        })
    }

    /**
     * A null bundle gives an empty map; each value is turned into text by string templating, so a
     * null value becomes "null".
     */
    override fun inflatePushDataFromBundle(bundle: Bundle?): Map<String, String> {
        val map = mutableMapOf<String, String>()
        bundle?.let { b ->
            b.keySet().forEach { map[it] = "${b.get(it)}" }
        }
        return map
    }
}
