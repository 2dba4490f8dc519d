/*
 * Turns on vivo push and returns the client's registration ID as a PushResult, while also
 * registering with the unified push service using the "vivo" push config. The suspended request is
 * resumed only from the PushClient turn-on callback. The unified registration result is just
 * logged and never changes the returned value. Support comes from the ROM check, and bundle extras
 * are flattened into a string map.
 */
package com.draretra.lib.push.vivo

import android.content.Context
import android.os.Bundle

import com.draretra.lib.push.IPush
import com.draretra.lib.push.PushManager
import com.draretra.lib.push.PushResult
import com.draretra.lib.push.core.LogUtils
import com.draretra.lib.push.core.RomUtil
import com.vivo.push.IPushActionListener
import com.vivo.push.PushClient
import com.vivo.push.ups.UPSRegisterCallback
import com.vivo.push.ups.UPSTurnCallback
import com.vivo.push.ups.VUpsManager

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine

class VivoPush : IPush(TYPE.toByte()) {
    companion object {
        const val TAG = "VivoPush"
        const val TYPE = 3
    }

    override suspend fun request(context: Context): PushResult =
            suspendCancellableCoroutine { continuation ->
                PushClient.getInstance(context).initialize()
                val turnOnPushCallback = IPushActionListener { state ->
                    if (state == 0) {
                        // The token is read from the client at callback time, only after a turn-on
                        // state of 0.
                        val vivoRegId = PushClient.getInstance(context).regId
                        LogUtils.i(TAG, "request turnOnPushSuccess token:$vivoRegId")
                        continuation.resume(PushResult(0, null, TYPE, vivoRegId))
                    } else {
                        LogUtils.i(TAG, "request turnOnPushFailure")
                        // A nonzero state becomes the result code, with no token.
                        continuation.resume(PushResult(state, null, TYPE, null))
                    }
                }
                PushClient.getInstance(context).turnOnPush(turnOnPushCallback)

                // This turn-on callback is empty, so its outcome is never observed.
                VUpsManager.getInstance().turnOnPush(context, UPSTurnCallback { })

                val registerCallback = UPSRegisterCallback { result ->
                    if (result.returnCode == 0) {
                        LogUtils.i(TAG, "统一推送联盟 注册成功 regID = ${result.token}")
                    } else {
                        LogUtils.i(TAG, "统一推送联盟 注册失败")
                    }
                }
                val config = PushManager.instance.getPushConfig("vivo")
                VUpsManager.getInstance().registerToken(context, config?.optString("APP_ID"),
                        config?.optString("APP_KEY"),
                        config?.optString("APP_SECRET"),
                        registerCallback)
            }

    override fun guessConditional(context: Context, areaCode: String?): Boolean {
        return RomUtil.isVivo()
    }

    override fun inflatePushDataFromBundle(bundle: Bundle?): Map<String, String> {
        val map = mutableMapOf<String, String>()
        // A null bundle gives an empty map, and null values become the text "null".
        bundle?.let { b -> b.keySet().forEach { map[it] = "${b.get(it)}" } }
        return map
    }
}
