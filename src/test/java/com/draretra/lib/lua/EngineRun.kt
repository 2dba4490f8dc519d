package com.draretra.lib.lua

import android.app.Application
import com.draretra.lib.lua.bridge.module.LuaReportHttpListener
import com.draretra.lib.lua.core.AppInfoHandler
import com.draretra.lib.lua.core.EngineConfigHelper
import com.draretra.lib.lua.core.EngineSDK
import com.draretra.lib.lua.core.EnvHandler
import com.draretra.lib.lua.core.ServiceTrackListener
import com.draretra.lib.lua.core.TranslationApi
import engineserver.EngineServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.robolectric.RuntimeEnvironment

/**
 * The stand-in engine server with the given settings, and the SDK initialised against it from a
 * fresh state: what the SDK's singletons kept from an earlier test is dropped first.
 */
class EngineRun(vararg settings: Pair<String, String>) {
    val server: EngineServer = EngineServer.start(mapOf(*settings))
    val app: Application = RuntimeEnvironment.getApplication()
    val reports = mutableListOf<HashMap<String, String>>()
    val tracks = mutableListOf<JSONObject>()

    init {
        resetSdk()
        EngineSDK.init(app, TestAppInfo, object : EnvHandler {
            override fun obtainEndPoint() = server.url()
        }, object : LuaReportHttpListener {
            override fun onExecute(map: HashMap<String, String>) {
                reports.add(map)
            }
        }, object : ServiceTrackListener {
            override fun onTrack(track: JSONObject) {
                tracks.add(track)
            }
        }, null, app.cacheDir.path)
    }

    /** The handler that the SDK builds from the server's config, as its calls get it. */
    fun handler(): TranslateHandler = runBlocking { EngineConfigHelper.requestConfig(app) }

    /** How many requests reached the server that start with "METHOD /path". */
    fun hits(request: String) = server.requests.count { it.startsWith(request) }
}

/** A test's engine runs, whose servers stop after it. */
abstract class EngineRuns {
    private val runs = mutableListOf<EngineRun>()

    protected fun run(vararg settings: Pair<String, String>) = EngineRun(*settings).also { runs.add(it) }

    @After
    fun stopServers() = runs.forEach { it.server.stop() }

    protected fun data(json: String): JSONObject = JSONObject(json).getJSONObject("data")
}

object TestAppInfo : AppInfoHandler {
    override fun obtainUserId() = 1
    override fun obtainAppName() = "bravino"
    override fun obtainAppVersion() = "1.0.0"
    override fun obtainChannel() = "test"
    override fun obtainBuild() = "1"
}

/** Drops the Application, config, handler and bridge that the SDK's singletons keep. */
fun resetSdk() {
    listOf(
        TranslationApi::class.java to "app",
        EngineConfigHelper::class.java to "handler",
        EngineConfigHelper::class.java to "currentConfig",
        LuaBridge::class.java to "instance"
    ).forEach { (owner, name) -> owner.getDeclaredField(name).apply { isAccessible = true }.set(null, null) }
}
