/*
 * Loads module configurations named in the app's manifest meta-data and then runs a caller's
 * callback. init launches a coroutine on the main thread, and initModules switches to the IO
 * dispatcher to read the meta-data and create each listed class by reflection. The callback runs
 * on the main thread only after every entry has been handled.
 */
package com.draretra.lib.push.core

import android.app.Application
import android.content.pm.PackageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class RouterManager {
    companion object {
        const val TAG = "RouterManager"

        /**
         * The SYNCHRONIZED lazy builds one instance on first access, so callers that reach it at
         * the same time share it.
         */
        val instance: RouterManager by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            RouterManager()
        }
    }

    fun init(application: Application, callback: () -> Unit) {
        GlobalScope.launch(Dispatchers.Main) {
            initModules(application)

            // The callback still runs when there is no meta-data or when modules fail, because
            // those cases return or are caught inside initModules.
            callback()

            LogUtils.i(TAG, "init finish")
        }
    }

    /**
     * 通过反射加载 meta-data 中声明为 ModuleConfig 的各模块配置
     */
    private suspend fun initModules(application: Application) {
        LogUtils.i(TAG, "initModules start")
        withContext(Dispatchers.IO) {
            val appInfo = application.packageManager
                .getApplicationInfo(application.packageName, PackageManager.GET_META_DATA)
            if (appInfo.metaData == null) {
                return@withContext
            }
            for (key in appInfo.metaData.keySet()) {
                val value = appInfo.metaData.get(key)
                // The key is used as a fully qualified class name, and only entries whose value is
                // exactly "ModuleConfig" are loaded.
                if (value != null && "ModuleConfig" == value) {
                    LogUtils.i(TAG, """module:$key = $value""")
                    try {
                        val moduleClazz = Class.forName(key)
                        // newInstance needs a no-argument constructor, and objects that are not
                        // BaseModuleConfig are created and then ignored.
                        val module = moduleClazz.newInstance()
                        if (module is BaseModuleConfig) {
                            // onCreate runs on an IO thread, not the main thread.
                            module.onCreate(application)
                        }
                    } catch (e: Exception) {
                        // A failing module is logged and the loop moves on to the next key.
                        LogUtils.e(TAG, e)
                    }
                }
            }
        }
    }
}
