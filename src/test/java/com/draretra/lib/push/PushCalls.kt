package com.draretra.lib.push

import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.os.Bundle
import com.draretra.lib.push.core.ILog
import java.util.concurrent.CopyOnWriteArrayList
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowLooper

/** Records what PushKit tells its caller. */
class Recorder : IPushCallback {
    @Volatile var configs = 0
    val updates = CopyOnWriteArrayList<Pair<List<PushResult>?, List<PushResult>?>>()

    override fun onModuleConfig() {
        configs++
    }

    override fun onUpdated(all: List<PushResult>?, successful: List<PushResult>?) {
        updates.add(all?.toList() to successful?.toList())
    }

    override fun onGeTuiWatchCallBack(pushData: Bundle?) {}
}

/** Runs the main looper until the condition holds. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(5)
    }
}

/** Sets the device: its brand, whether Play services are installed, and whether it has a network. */
fun device(brand: String, playServices: Boolean, network: Boolean = true): Application {
    val app = RuntimeEnvironment.getApplication()
    ShadowBuild.setBrand(brand)
    ShadowBuild.setManufacturer(brand)
    if (playServices) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.gms" })
    }
    if (!network) {
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
    }
    return app
}

/** Registers for push with a fresh Recorder and waits for the first update. */
fun register(app: Application, areaCode: String?): Recorder {
    val recorder = Recorder()
    PushKit.register(app, areaCode, recorder)
    waitFor { recorder.updates.isNotEmpty() }
    return recorder
}

/** Sets PushKit's logger to one that collects "tag content" lines. */
fun logLines(): MutableList<String> {
    val lines = CopyOnWriteArrayList<String>()
    PushKit.setLogger(object : ILog {
        override fun i(tag: String, content: String) { lines.add("$tag $content") }
        override fun w(tag: String, content: String) { lines.add("$tag $content") }
        override fun v(tag: String, content: String) { lines.add("$tag $content") }
        override fun e(tag: String, content: String?, tr: Throwable?) { lines.add("$tag $content") }
    })
    return lines
}

fun List<PushResult>?.byType() = this!!.associate { it.type to it }
