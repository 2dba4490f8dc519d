package com.draretra.lib.push

/**
 * How a plugin hands a token that arrives outside its request to PushManager.
 */
interface IPluginCallback {
    fun onNewToken(token: PushResult)
}
