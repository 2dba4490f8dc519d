package com.draretra.lib.lua.bridge

import cn.vimfung.luascriptcore.LuaContext
import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue
import com.draretra.lib.lua.bridge.module.LuaDataReportListener
import com.draretra.lib.lua.bridge.module.LuaGlobalErrorListener
import com.draretra.lib.lua.bridge.module.LuaHttp
import com.draretra.lib.lua.bridge.module.LuaReport
import com.draretra.lib.lua.bridge.module.LuaReportHttpListener
import com.draretra.lib.lua.bridge.module.LuaUrlEncoder
import com.draretra.lib.lua.utils.GsonParser
import com.draretra.lib.lua.utils.Logger
import org.json.JSONObject

/**
 * What the SDK gives the Lua script, under these global names: the engine parameters
 * (engine_params), the URL encoder (url_encoder), the http module (http_request), the report
 * module (report), the data report module (data_report) and modules registered by name.
 */
object LuaModule {
    private const val ENGINE_PARAMS = "engine_params"
    private const val URL_ENCODER = "url_encoder"
    private const val HTTP = "http_request"
    private const val REPORT = "report"
    private const val DATA_REPORT = "data_report"

    private val registered = mutableSetOf<String>()

    /**
     * Lua errors reach the error listener through the context's exception handler, set by LuaBridge.
     */
    @Suppress("UNUSED_PARAMETER")
    fun init(luaContext: LuaContext, transParamConfig: JSONObject?, globalErrorListener: LuaGlobalErrorListener?) {
        val params = GsonParser.getInstance().toObject("${transParamConfig ?: JSONObject()}", HashMap::class.java)
        luaContext.setGlobal(ENGINE_PARAMS, LuaValue(params))
        registerModule(luaContext, URL_ENCODER, LuaUrlEncoder())
    }

    fun registerModule(luaContext: LuaContext, module: String, clazz: LuaMethodHandler) {
        Logger.i("LuaBridge-", "registerModule() module:$module")
        luaContext.registerMethod(module, clazz)
        registered.add(module)
    }

    fun registerReportHttpModule(luaContext: LuaContext, listenerLuaReport: LuaReportHttpListener) {
        registerModule(luaContext, HTTP, LuaHttp(listenerLuaReport))
        registerModule(luaContext, REPORT, LuaReport(listenerLuaReport))
    }

    fun registerDataReportModule(luaContext: LuaContext, dataReportListener: LuaDataReportListener) {
        registerModule(luaContext, DATA_REPORT, object : LuaMethodHandler {
            override fun onExecute(arguments: Array<out LuaValue>?): LuaValue? {
                arguments?.firstOrNull()?.toMap()?.let { dataReportListener.onReport(it) }
                return null
            }
        })
    }

    fun unregisterMethods(luaContext: LuaContext) {
        registered.forEach { luaContext.unregisterMethod(it) }
        registered.clear()
    }
}
