/*
 * Base for one push provider: PushManager asks guessConditional whether to use it, awaits request
 * for a token, and receives later tokens through onTokenResult and pluginCallback.
 */
package com.draretra.lib.push

import android.content.Context
import android.os.Bundle

abstract class IPush constructor(val type: Byte) {

    var pluginCallback: IPluginCallback? = null

    abstract fun guessConditional(context: Context, areaCode: String?): Boolean

    abstract suspend fun request(context: Context): PushResult

    abstract fun inflatePushDataFromBundle(bundle: Bundle?): Map<String, String>?

    open fun onTokenResult(result: PushResult) {
        pluginCallback?.onNewToken(result)
    }

    override fun hashCode(): Int {
        return super.hashCode()
    }

    /**
     * Equality by type alone makes registerPlugin skip a second plugin of the same type.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is IPush) return false
        return type == other.type
    }
}
