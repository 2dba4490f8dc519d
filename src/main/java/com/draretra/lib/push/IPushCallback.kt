package com.draretra.lib.push

import android.os.Bundle

/**
 * What the caller of PushKit hears: the module configs are loaded, the token lists changed, or
 * a GeTui watch event arrived.
 */
interface IPushCallback {
    fun onModuleConfig()

    /**
     * @param all every plugin's result, failed ones included
     * @param successful the results with code 0
     */
    fun onUpdated(all: List<PushResult>?, successful: List<PushResult>?)

    fun onGeTuiWatchCallBack(pushData: Bundle?)
}
