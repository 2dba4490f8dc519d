/*
 * Sets up a device for the chosen brand, registers it for push and prints the config count and the
 * last pair of all and successful results. The types in the all list choose the message path: type
 * 0 goes to the FCM service, else type 4 goes to the data message service. The token refresh path
 * is then picked from the device's ROM checks, falling back to FCM. The test waits until the
 * recorder holds a second update, which is the one that the refresh produced.
 */
package com.draretra.lib.push

import android.os.Bundle
import com.draretra.lib.push.core.RomUtil
import com.draretra.lib.push.fcm.HTFirebaseMessagingService
import com.draretra.lib.push.hw.HTHmsMessageService
import com.draretra.lib.push.mi.HTPushMessageReceiver
import com.draretra.lib.push.oppo.MyDataMessageCallbackService
import com.google.firebase.messaging.RemoteMessage
import com.heytap.msp.push.mode.DataMessage
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Registers for push on a device of the given brand, prints what PushKit reports, delivers a
 * message through the FCM or OPPO message service and prints what it logged, then delivers a
 * refreshed token through that vendor's service or receiver and prints the update.
 * Run with: mvn -q test -Dtest=PushStart -Dbrand=Xiaomi -DplayServices=yes -DareaCode=US -Dmessage=hi
 */
@RunWith(RobolectricTestRunner::class)
class PushStart {
    /**
     * A null list prints as null; an empty list prints as an empty string.
     */
    private fun List<PushResult>?.text() =
        this?.joinToString { "type=${it.type} code=${it.code} token=${it.token} message=${it.message}" }

    @Test
    fun start() {
        val brand = System.getProperty("brand") ?: "Xiaomi"
        // Play services count as present only when the property is exactly "yes".
        val app = device(brand, System.getProperty("playServices") == "yes")
        val recorder = register(app, System.getProperty("areaCode"))
        println("onModuleConfig called ${recorder.configs} time(s)")
        // last() throws when registration recorded no update.
        val (all, successful) = recorder.updates.last()
        println("onUpdated all: ${all.text()}")
        println("onUpdated successful: ${successful.text()}")

        // Taken before the message is delivered; the print after delivery shows what it holds by
        // then.
        val lines = logLines()
        val message = System.getProperty("message") ?: "hello"
        // Type 0 is checked first, so with both 0 and 4 present only the FCM service gets the
        // message; with neither, nothing is delivered.
        when {
            all.orEmpty().any { it.type == 0 } -> Robolectric.buildService(HTFirebaseMessagingService::class.java).create()
                .get().onMessageReceived(RemoteMessage(Bundle().apply { putString("message", message) }))
            all.orEmpty().any { it.type == 4 } -> Robolectric.buildService(MyDataMessageCallbackService::class.java).create()
                .get().processMessage(app, DataMessage().apply { content = message })
        }
        println("message callback logged: $lines")

        // The millisecond suffix makes each run's token differ from earlier ones.
        val token = "refreshed-${System.currentTimeMillis()}"
        // The first match wins: MIUI, then EMUI, then an FCM result; any other device prints a
        // note and returns before waiting.
        when {
            RomUtil.isMiui() -> HTPushMessageReceiver().onReceiveRegisterResult(app,
                    MiPushCommandMessage("register", listOf(token), 0, null))
            RomUtil.isEmui() -> Robolectric.buildService(HTHmsMessageService::class.java).create().get().onNewToken(token)
            all.orEmpty().any { it.type == 0 } ->
                Robolectric.buildService(HTFirebaseMessagingService::class.java).create().get().onNewToken(token)
            else -> return println("no token refresh path for this device's vendors")
        }
        // A size over one means the refresh added its own update after the registration's.
        waitFor { recorder.updates.size > 1 }
        println("after refresh, successful: ${recorder.updates.last().second.text()}")
    }
}
