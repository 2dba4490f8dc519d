/*
 * Receives Firebase callbacks: refreshed tokens go to PushManager as FCM results, and incoming
 * messages are only logged.
 */
package com.draretra.lib.push.fcm

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.draretra.lib.push.PushManager
import com.draretra.lib.push.PushResult
import com.draretra.lib.push.core.LogUtils

class HTFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Refreshed tokens are reported as FCM tokens.
        PushManager.instance.onTokenResult(PushResult(type = FcmPush.TYPE, token = token))
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        // The payload is logged here and is not passed to PushManager.
        LogUtils.v("HTFirebaseMessagingService", "onMessageReceived p0:${message.data}")
    }
}
