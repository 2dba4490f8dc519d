/*
 * Robolectric tests of PushKit's registration: for a device of a given brand, with or without Play
 * services and network, and a region code, they check which plugin types report tokens. They also
 * check that a failed or throwing request stays in the full list but not in the successful one,
 * and that new tokens from the vendors' services replace the old ones. Further tests cover reading
 * push data out of a Bundle by type, the log lines of the vendors' message callbacks, and that
 * unRegister stops updates. All tests share PushManager.instance in one sandbox, so a test that
 * changes its plugin list restores or clears it through the private pushPlugins field.
 */
package com.draretra.lib.push

import android.content.Context
import android.os.Bundle
import com.draretra.lib.push.fcm.HTFirebaseMessagingService
import com.draretra.lib.push.hw.HTHmsMessageService
import com.draretra.lib.push.mi.HTPushMessageReceiver
import com.draretra.lib.push.oppo.MyCompatibleDataMessageCallbackService
import com.draretra.lib.push.oppo.MyDataMessageCallbackService
import com.google.firebase.messaging.RemoteMessage
import com.heytap.msp.push.mode.DataMessage
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The Robolectric runner gives Bundle, Context and the vendors' services an Android sandbox on the
 * JVM, where Robolectric.buildService can create them.
 */
@RunWith(RobolectricTestRunner::class)
class PushKitTest {
    @Test
    fun registerCollectsTheTokensOfThePluginsThatFitTheDevice() {
        // A Xiaomi device with Play services in "US" is expected to yield exactly types 0 and 5.
        val recorder = register(device("Xiaomi", playServices = true), "US")
        assertEquals(1, recorder.configs)
        // single() fails unless exactly one update was recorded; the pair holds the full list and
        // the successful one.
        val (all, successful) = recorder.updates.single()
        assertEquals(setOf(0, 5), all.byType().keys)
        assertEquals(all, successful)
        assertTrue(all!!.all { !it.token.isNullOrEmpty() })
    }

    @Test
    fun registerReportsFailuresAndDevicesWithNoPlugin() {
        // Without Play services, each brand yields only its own type: HUAWEI gives [6], OPPO [4],
        // vivo [3].
        for ((brand, type) in listOf("HUAWEI" to 6, "OPPO" to 4, "vivo" to 3)) {
            val (each, eachSuccessful) = register(device(brand, playServices = false), null).updates.single()
            assertEquals(listOf(type), eachSuccessful!!.map { it.type })
            assertEquals(each, eachSuccessful)
        }

        // A Google device in "CN" fits no plugin, and its one update carries null for both lists,
        // not empty lists.
        assertEquals(null to null, register(device("Google", playServices = true), "CN").updates.single())

        // With the network off, type 0 stays in the full list with code -1 and the exception's
        // message SERVICE_NOT_AVAILABLE, while 5 alone succeeds.
        val (all, successful) = register(device("Xiaomi", playServices = true, network = false), "US").updates.single()
        assertEquals(-1, all.byType().getValue(0).code)
        assertEquals("SERVICE_NOT_AVAILABLE", all.byType().getValue(0).message)
        assertEquals(setOf(5), successful.byType().keys)
    }

    @Test
    fun aRequestThatThrowsIsReportedAsItsPluginsFailure() {
        val app = device("Xiaomi", playServices = false)
        val waiting = Recorder()
        PushKit.waitPushInit(app, waiting)
        waitFor { waiting.configs == 1 }
        // A plugin of type 9 that fits any device and region and whose request always throws.
        val offline = object : IPush(9) {
            override fun guessConditional(context: Context, areaCode: String?) = true
            override suspend fun request(context: Context): PushResult = throw IOException("network is unreachable")
            override fun inflatePushDataFromBundle(bundle: Bundle?): Map<String, String>? = null
        }
        PushManager.instance.registerPlugin(offline)
        // The finally removes type 9 by identity, so later tests in the same sandbox don't see it.
        try {
            val (all, successful) = register(app, "US").updates.single()
            // The thrown IOException is expected to become code -1 with its message.
            assertEquals(-1 to "network is unreachable", all.byType().getValue(9).let { it.code to it.message })
            assertEquals(setOf(5), successful.byType().keys)
        } finally {
            (PushManager::class.java.getDeclaredField("pushPlugins").apply { isAccessible = true }
                .get(PushManager.instance) as MutableList<*>).removeAll { it === offline }
        }
    }

    @Test
    fun refreshedTokensReplaceTheOldOnesOfTheirType() {
        val app = device("Xiaomi", playServices = true)
        val recorder = register(app, "US")
        // Firebase and Huawei deliver new tokens through onNewToken on a service, and Xiaomi
        // delivers them through the receiver's register result.
        Robolectric.buildService(HTFirebaseMessagingService::class.java).create().get().onNewToken("fcm-new")
        HTPushMessageReceiver().onReceiveRegisterResult(app, MiPushCommandMessage("register", listOf("mi-new"), 0, null))
        Robolectric.buildService(HTHmsMessageService::class.java).create().get().onNewToken("hw-new")
        // At least four updates: one from register and, as this test expects, one per refreshed
        // token.
        waitFor { recorder.updates.size >= 4 }
        val (all, successful) = recorder.updates.last()
        val tokens = mapOf(0 to "fcm-new", 5 to "mi-new", 6 to "hw-new")
        assertEquals(tokens, successful.byType().mapValues { it.value.token })
        assertEquals(tokens, all.byType().mapValues { it.value.token })
        // Size 3 shows that each new token replaced its type's entry. Type 6, which register did
        // not report on this device, is added.
        assertEquals(3, all!!.size)
    }

    @Test
    fun pushDataIsReadFromTheBundleByType() {
        val recorder = Recorder()
        PushKit.waitPushInit(device("Xiaomi", playServices = false), recorder)
        waitFor { recorder.configs == 1 }
        // For type 5 the map comes from the MiPushMessage serialized under key_message; the
        // bundle's other key is left out.
        val message = MiPushMessage().apply { extra = mapOf("room" to "7") }
        val miBundle = Bundle().apply { putSerializable("key_message", message); putString("other", "x") }
        assertEquals(mapOf("room" to "7"), PushKit.inflatePushDataFromBundle(5, miBundle))
        // For type 0 each bundle entry becomes a string, so the int 2 comes back as "2".
        val bundle = Bundle().apply { putString("room", "7"); putInt("count", 2) }
        assertEquals(mapOf("room" to "7", "count" to "2"), PushKit.inflatePushDataFromBundle(0, bundle))
        // A type that no plugin handles gives an empty map, not null.
        assertEquals(emptyMap<String, String>(), PushKit.inflatePushDataFromBundle(9, bundle))
    }

    @Test
    fun vendorsMessageCallbacksLogTheMessages() {
        val lines = logLines()
        Robolectric.buildService(HTFirebaseMessagingService::class.java).create().get()
            .onMessageReceived(RemoteMessage(Bundle().apply { putString("room", "7") }))
        val message = DataMessage().apply { content = "hello" }
        Robolectric.buildService(MyDataMessageCallbackService::class.java).create().get().processMessage(null, message)
        Robolectric.buildService(MyCompatibleDataMessageCallbackService::class.java).create().get().processMessage(null, message)
        // Each line names the class, the callback and its parameter with the message's data or
        // content, in call order.
        assertEquals(
            listOf(
                "HTFirebaseMessagingService onMessageReceived p0:{room=7}",
                "MyDataMessageCallbackService processMessage p1:hello",
                "MyCompatibleDataMessageCallbackService processMessage message:hello"
            ),
            lines
        )
    }

    @Test
    fun waitPushInitRequestsNothingAndUnRegisterSilencesUpdates() {
        // No plugin loaded, whatever earlier tests in this sandbox loaded: waitPushInit has RouterManager load them.
        (PushManager::class.java.getDeclaredField("pushPlugins").apply { isAccessible = true }
            .get(PushManager.instance) as MutableList<*>).clear()
        val lines = logLines()
        val app = device("Xiaomi", playServices = true)
        val waiting = Recorder()
        PushKit.waitPushInit(app, waiting)
        waitFor { waiting.configs == 1 }
        val recorder = register(app, "US")
        // Gives a second request time to log: the first update may come from either request.
        Thread.sleep(200)
        // Exactly one request line is expected, so waitPushInit is shown to request nothing and
        // register to request once.
        assertEquals(1, lines.count { it.startsWith("PushManager request task list") })
        assertTrue(lines.any { it.startsWith("PushKit register") })
        PushKit.unRegister()
        Robolectric.buildService(HTFirebaseMessagingService::class.java).create().get().onNewToken("unheard")
        // The token sent after unRegister adds no update, so the count stays at register's one.
        assertEquals(1, recorder.updates.size)
    }
}
