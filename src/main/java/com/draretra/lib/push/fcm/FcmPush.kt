/*
 * Implements IPush for Firebase Cloud Messaging, with type 0. request initializes Firebase and
 * suspends until the token task finishes, then maps the outcome to a PushResult with code 0 or -1.
 * guessConditional decides whether this channel can be used, and inflatePushDataFromBundle turns a
 * Bundle into a string map.
 */
package com.draretra.lib.push.fcm

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.draretra.lib.push.IPush
import com.draretra.lib.push.PushResult
import com.draretra.lib.push.core.LogUtils
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

/**
 * IPush gets the type as a Byte, while PushResult gets the Int TYPE.
 */
class FcmPush : IPush(TYPE.toByte()) {
    companion object {
        const val TAG = "FcmPush"
        const val TYPE = 0
    }

    override suspend fun request(context: Context): PushResult {
        FirebaseApp.initializeApp(context)
        return suspendCancellableCoroutine { continuation ->
            FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                if (!task.isSuccessful) {
                    LogUtils.e(TAG, task.exception)
                    continuation.resume(PushResult(-1, task.exception?.message, TYPE, null))
                    return@addOnCompleteListener
                }

                try {
                    val token = task.result
                    // A successful task with a null token still gives code 0, with an empty
                    // string.
                    continuation.resume(PushResult(0, null, TYPE, token ?: ""))
                } catch (e: Exception) {
                    LogUtils.e(TAG, e)
                    continuation.resume(PushResult(-1, null, TYPE, null))
                }
            }
        }
    }

    override fun inflatePushDataFromBundle(bundle: Bundle?): Map<String, String> {
        val data = mutableMapOf<String, String>()
        // A null bundle gives an empty map, and a null value is stored as the text "null".
        bundle?.let { b ->
            b.keySet().forEach { k ->
                data[k] = b[k].toString()
            }
        }
        return data
    }

    override fun guessConditional(context: Context, areaCode: String?): Boolean {
        // TextUtils.equals handles null, so a null area code goes on to the Play Services check.
        if (TextUtils.equals(areaCode, "CN")) {
            LogUtils.i(TAG, "guessConditional ignore in china")
            return false
        }
        val result = GoogleApiAvailabilityLight.getInstance()
            .isGooglePlayServicesAvailable(context)
        // Any status other than SUCCESS, such as missing or outdated services, makes this false.
        val isSuccess = result == ConnectionResult.SUCCESS
        LogUtils.i(TAG, "guessConditional available:$isSuccess")
        return isSuccess
    }
}
