package com.bravino

import io.flutter.embedding.android.FlutterActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper

/** What a plugin answered on a channel, as the Dart side would see it. */
class Reply : MethodChannel.Result {
    var answered = false
    var value: Any? = null
    var errorCode: String? = null
    var notImplemented = false

    override fun success(result: Any?) {
        answered = true
        value = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        answered = true
        this.errorCode = errorCode
    }

    override fun notImplemented() {
        answered = true
        notImplemented = true
    }
}

fun launchApp(): FlutterActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/** Plays the Dart side: calls a method on a channel of the app's engine and waits for the reply. */
fun FlutterActivity.send(channel: String, method: String, arguments: Any?): Reply {
    val reply = Reply()
    check(flutterEngine.dartExecutor.send(channel, MethodCall(method, arguments), reply)) { "no handler on $channel" }
    ShadowLooper.idleMainLooper()
    return reply
}
