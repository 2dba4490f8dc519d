/*
 * Holds the registered push plugins and the latest token results for the whole process. request
 * reads the asset config, asks each plugin in the background whether it applies, awaits their
 * tokens in plugin order and reports all and successful results to pushCallback and
 * waitingPushCallback. Later tokens return through onTokenResult, then the plugin's
 * pluginCallback, then onPluginTokenUpdate, which patches the same lists. That path only works
 * after a request run with at least one job has created cacheResult and successResult.
 */
package com.draretra.lib.push

import android.content.Context
import android.os.Bundle
import com.draretra.lib.push.core.LogUtils
import java.io.ByteArrayOutputStream
import java.io.FileNotFoundException
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import org.json.JSONObject

class PushManager {

    companion object {

        /**
         * Created on first use; Kotlin's default lazy mode makes that creation synchronized.
         */
        val instance by lazy { PushManager() }

        const val TAG = "PushManager"
    }

    /**
     * Copy-on-write lets request and the update paths iterate while registerPlugin adds a plugin.
     */
    private val pushPlugins = CopyOnWriteArrayList<IPush>()
    var pushCallback: IPushCallback? = null

    var waitingPushCallback: IPushCallback? = null
    /**
     * Null until a request run has at least one job; each such run replaces both lists.
     */
    var cacheResult: CopyOnWriteArrayList<PushResult>? = null
    var successResult: CopyOnWriteArrayList<PushResult>? = null


    /**
     * Shared by every registered plugin, so each plugin's onTokenResult ends in
     * onPluginTokenUpdate.
     */
    private val pluginCallback: IPluginCallback = object : IPluginCallback {
        override fun onNewToken(token: PushResult) {
            onPluginTokenUpdate(token)
        }
    }

    var configJSON: JSONObject? = null


    fun moduleInited(): Boolean {
        return pushPlugins.size > 0
    }

    fun registerPlugin(plugin: IPush) {
        if (!pushPlugins.contains(plugin)) {
            plugin.pluginCallback = pluginCallback
            pushPlugins.add(plugin)
        }
    }


    /**
     * Reads the whole asset into configJSON; a parse error is only logged and leaves the previous
     * value.
     */
    private fun readConfig(context: Context) {
        try {
            val inputStream = context.assets.open("ht-other-push.json")
            try {
                val bufferSize = 1024
                val buffer = ByteArray(bufferSize)
                val outStream = ByteArrayOutputStream()
                var len: Int
                // Copies in chunks of at most 1024 bytes until read reports end of stream.
                while (inputStream.read(buffer).also { len = it } > 0) {
                    outStream.write(buffer, 0, len)
                }
                configJSON = JSONObject(String(outStream.toByteArray()))

                outStream.flush()
                outStream.close()
            } catch (ex: Exception) {
                LogUtils.e(TAG, ex)
            } finally {
                inputStream.close()
            }
        } catch (notFound: FileNotFoundException) {
            // A missing asset becomes an unchecked exception inside the launched coroutine.
            throw RuntimeException("You have not create a ht-other-push.json to your assets folder.")
        }
    }

    fun request(context: Context, areaCode: String?) {
        GlobalScope.launch {
            // Config is read again on every request call, before any plugin is asked.
            readConfig(context)
            val jobs = mutableListOf<Deferred<PushResult>>()
            pushPlugins.forEach {
                try {
                    // An exception from guessConditional is logged and that plugin is left out.
                    if (it.guessConditional(context, areaCode)) {
                        // Every chosen plugin's request runs concurrently; the loop below only
                        // collects results.
                        val job = GlobalScope.async {
                            // A request that throws gives a failed result for its plugin.
                            return@async try {
                                it.request(context)
                            } catch (ex: Exception) {
                                PushResult(-1, ex.message, it.type.toInt(), null)
                            }
                        }
                        jobs.add(job)
                    }
                } catch (ex: Exception) {
                    LogUtils.e(TAG, ex)
                }
            }
            LogUtils.i(TAG, "request task list:${jobs.size}")
            // With no job, both callbacks get nulls, and the lists from any earlier run stay
            // unchanged.
            if (jobs.isEmpty()) {
                pushCallback?.onUpdated(null, null)
                waitingPushCallback?.onUpdated(null, null)
                return@launch
            }
            cacheResult = CopyOnWriteArrayList()
            successResult = CopyOnWriteArrayList()
            jobs.forEach {
                // Awaited in plugin order; a request that threw has already become a code -1
                // result with the exception's message.
                val pushToken = it.await()
                cacheResult?.add(pushToken)
                if (pushToken.isSuccess()) {
                    successResult?.add(pushToken)
                }
            }
            pushCallback?.onUpdated(cacheResult, successResult)
            waitingPushCallback?.onUpdated(cacheResult, successResult)
        }


    }

    /**
     * Sends the result to every plugin whose type matches; each then forwards it to
     * onPluginTokenUpdate.
     */
    fun onTokenResult(result: PushResult) {
        pushPlugins.forEach {
            if (it.type.toInt() == result.type) it.onTokenResult(result)
        }
    }


    /**
     * Synchronized so concurrent token updates from several plugins patch the lists one at a time.
     */
    @Synchronized
    fun onPluginTokenUpdate(token: PushResult?) {
        LogUtils.i(TAG, "onPluginTokenUpdate result:${token?.type}=>${token?.token}")
        // Updates that arrive before a request run has created the lists are dropped.
        if (cacheResult == null) {
            LogUtils.w(TAG, "onPluginTokenUpdate ignore when cacheResult is null")
            return
        }
        if (successResult == null) {
            LogUtils.w(TAG, "onPluginTokenUpdate ignore when successResult is null")
            return
        }
        // Example: request gave type 1 code 0 and type 2 code -1, so successResult holds only type
        // 1. A successful type 2 update sets the cached type 2 entry to its token and code 0,
        // finds no type 2 in successResult, appends it there and notifies pushCallback.
        cacheResult?.apply {
            var find = false
            for (item in this) {
                try {
                    if (token != null && token.isSuccess()) {
                        if (item.type == token.type) {
                            find = true
                            LogUtils.i(TAG, "onPluginTokenUpdate type=${token.type},token=${token.token}")
                            item.token = token.token
                            item.code = 0
                            break
                        }
                    }
                } catch (ex: Exception) {
                    LogUtils.e(TAG, ex)
                }
            }
            // A failed token is never matched, so it is appended to the cache even if its type is
            // already present.
            if (!find && token != null) {
                this.add(token)
            }
        }
        // Only pushCallback is told of changes here; waitingPushCallback hears only from request.
        successResult?.apply {
            var find = false
            for (item in this) {
                try {
                    if (token != null && token.isSuccess()) {
                        if (item.type == token.type) {
                            find = true
                            LogUtils.i(TAG, "onPluginTokenUpdate successResult type=${token.type},token=${token.token}")
                            item.token = token.token
                            item.code = 0
                            pushCallback?.onUpdated(cacheResult, successResult)
                            break
                        }
                    }
                } catch (ex: Exception) {
                    LogUtils.e(TAG, ex)
                }
            }
            // A failed token never enters successResult.
            if (!find && token != null && token.isSuccess()) {
                LogUtils.i(TAG, "onPluginTokenUpdate add a new updated token type=${token.type}")
                this.add(token)
                pushCallback?.onUpdated(cacheResult, successResult)
            }
        }
    }

    /**
     * Null if no config has been read or the key is absent.
     */
    fun getPushConfig(type: String): JSONObject? {
        return configJSON?.optJSONObject(type)
    }


    /**
     * 从intent中解析透传参数
     */
    fun inflatePushDataFromBundle(type: Byte, bundle: Bundle?): Map<String, String> {
        // The first plugin of the matching type is used; no match leaves ext null.
        val push = if (pushPlugins.size > 0) pushPlugins.firstOrNull {
            type == it.type
        } else null
        val ext = push?.inflatePushDataFromBundle(bundle)
        return ext ?: mutableMapOf()
    }

    /**
     * Only forwards the bundle; nothing happens when no callback is registered.
     */
    fun onGeTuiWatchCallback(pushData: Bundle?) {
        pushCallback?.onGeTuiWatchCallBack(pushData)
    }
}
