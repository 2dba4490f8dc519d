/*
 * Process-wide holder of one lazily created Lua context, through which Kotlin registers modules,
 * runs scripts and calls Lua functions. getInstance must run first to store the Application, and
 * obtainInstance throws if no instance exists yet. init sets up the modules, call methods and
 * error hook once, and can run a startup script. The register, execute and Azure-config methods
 * pass the shared context to LuaModule and LuaCallMethod.
 */
package com.draretra.lib.lua

import android.app.Application
import cn.vimfung.luascriptcore.LuaContext
import cn.vimfung.luascriptcore.LuaMethodHandler
import cn.vimfung.luascriptcore.LuaValue
import com.draretra.lib.lua.bridge.LuaCallMethod
import com.draretra.lib.lua.bridge.LuaModule
import com.draretra.lib.lua.bridge.module.LuaDataReportListener
import com.draretra.lib.lua.bridge.module.LuaGlobalErrorListener
import com.draretra.lib.lua.bridge.module.LuaReportHttpListener
import com.draretra.lib.lua.entity.TransAzureConfig
import com.draretra.lib.lua.utils.KVCacheModel
import com.draretra.lib.lua.utils.Logger
import org.json.JSONObject

class LuaBridge private constructor(private var app: Application) {
    companion object {
        @Volatile
        private var instance: LuaBridge? = null

        /**
         * Double-checked locking over the volatile field. Once the instance exists, the app passed
         * to later calls is ignored.
         */
        fun getInstance(app: Application): LuaBridge {
            return instance ?: synchronized(this) {
                instance ?: LuaBridge(app).also { instance = it }
            }
        }

        fun obtainInstance(): LuaBridge {
            return instance!!
        }

    }

    @Volatile
    private var init = false

    /**
     * Created on first use and never replaced, so calling init after onDestroy sets up the same
     * context again.
     */
    private val luaContext: LuaContext by lazy {
        LuaContext.create(app)
    }

    fun init(
        transParamConfig: JSONObject?,
        scriptContent: String?,
        kvCacheModel: KVCacheModel?,
        globalErrorListener: LuaGlobalErrorListener?
    ) {
        Logger.i("LuaBridge-", "LuaBridge#init() app:${app} transParamConfig:$transParamConfig")
        // The flag turns repeated init calls into no-ops until onDestroy clears it. It is set only
        // after the startup script has run.
        if (!init) {
            LuaModule.init(luaContext, transParamConfig, globalErrorListener)
            LuaCallMethod.init(app, kvCacheModel, globalErrorListener)

            // Lua exceptions are logged, then wrapped in a new Throwable and forwarded to the
            // listener.
            luaContext.onException { exception ->
                Logger.w(
                    "LuaBridge-",
                    "lua error:$exception"
                )
                globalErrorListener?.onError(Throwable(exception))
            }

            scriptContent?.let {
                executeScript(script = it)
            }

            init = true
        }
    }

    /**
     * 注册lua调用的类
     * @param module 模块名称
     * @param clazz 类
     */
    fun registerModule(module: String, clazz: LuaMethodHandler) {
        LuaModule.registerModule(luaContext, module, clazz)
    }

    fun registerReportHttpModule(listenerLuaReport: LuaReportHttpListener) {
        LuaModule.registerReportHttpModule(luaContext, listenerLuaReport)
    }

    fun registerDataReportModule(dataReportListener: LuaDataReportListener) {
        LuaModule.registerDataReportModule(luaContext, dataReportListener)
    }

    /**
     * 执行lua方法
     * @param method lua方法名称
     * @param args 入参
     */
    fun executeMethod(
        method: String,
        vararg args: Any
    ): LuaValue? {
        return LuaCallMethod.executeMethod(luaContext, method, *args)
    }

    fun executeScript(script: String): LuaValue? {
        Logger.i("LuaBridge-", "LuaBridge#executeScript()")
        return LuaCallMethod.executeScript(luaContext, script)
    }

    /**
     * Only unregisters methods and resets the flag. The context itself stays alive for later
     * reuse.
     */
    fun onDestroy() {
        init = false
        Logger.i("LuaBridge-", "LuaBridge#onDestroy() init = " + init)
        LuaModule.unregisterMethods(luaContext)
    }

    fun getConfigForAzure(): TransAzureConfig? {
        return LuaCallMethod.obtainAzureEndPoint(luaContext)
    }

    fun obtainLuaContext(): LuaContext = luaContext

}
