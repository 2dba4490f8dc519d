/*
 * Static entry points for callers of the push library. They store the caller's callback on the
 * PushManager singleton and start token requests. If no plugin is registered yet, they leave setup
 * to RouterManager.instance.init and run the same steps in the block passed to it. The callback is
 * set before any request starts so that its results reach it.
 */
package com.draretra.lib.push

import android.app.Application
import android.os.Bundle
import com.draretra.lib.push.core.ILog
import com.draretra.lib.push.core.LogUtils
import com.draretra.lib.push.core.RouterManager

class PushKit {

    companion object {

        const val TAG = "PushKit"

        /**
         * 开始注册推送
         * @param application
         * @param callback 推送初始化完成，可以收到推送相关回调
         */
        fun register(application: Application, areaCode: String?, callback: IPushCallback) {
            // Stored first so that results from the request below, which runs in the background,
            // are delivered to this callback.
            PushManager.instance.pushCallback = callback
            // Any registered plugin counts as ready, so the router setup is skipped on later
            // calls.
            if (PushManager.instance.moduleInited()) {
                LogUtils.i(TAG, "register request when module inited")
                callback.onModuleConfig()
                PushManager.instance.request(application.applicationContext, areaCode)

            } else {
                LogUtils.i(TAG, "register init module")
                // The block repeats the ready branch; onModuleConfig always comes before request.
                RouterManager.instance.init(application) {
                    LogUtils.i(TAG, "register request when module inited 1")
                    callback.onModuleConfig()
                    PushManager.instance.request(application.applicationContext, areaCode)
                }
            }
        }

        /**
         * 取消注册，无参数
         */
        fun unRegister() {
            // Only pushCallback is cleared; plugins and cached results stay, and
            // waitingPushCallback is left as it is.
            PushManager.instance.pushCallback = null
        }

        /**
         * 设置日志输出类，用来统一日志输出格式，可不为
         * @param logger 日志输出器
         */
        fun setLogger(logger: ILog) {
            LogUtils.setLogger(logger)
        }

        /**
         * 根据唯一推送标识（一个type只能对应一个，需要调用方自己保证）获取推送自带的参数
         */
        fun inflatePushDataFromBundle(type: Byte, bundle: Bundle?): Map<String, String> {
            // With no plugin of this type, the result is an empty map, not null.
            return PushManager.instance.inflatePushDataFromBundle(type, bundle)
        }


        /**
         * 等待推送配置信息初始化
         * @param application
         * @param callback 推送配置初始化完成回调
         */
        fun waitPushInit(application: Application, callback: IPushCallback) {
            // Unlike register, this never starts a request and never replaces pushCallback.
            if (PushManager.instance.moduleInited()) {
                LogUtils.i(TAG, "waitPushInit request when module inited")
                callback.onModuleConfig()
            } else {
                RouterManager.instance.init(application) {
                    callback.onModuleConfig()
                }
            }
        }

    }

}
