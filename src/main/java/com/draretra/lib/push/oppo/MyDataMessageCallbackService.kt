/*
 * Receives Heytap data messages, runs the base class handling first and then logs the content; a
 * null message logs "null" rather than failing.
 */
package com.draretra.lib.push.oppo

import android.content.Context

import com.draretra.lib.push.core.LogUtils
import com.heytap.msp.push.mode.DataMessage
import com.heytap.msp.push.service.DataMessageCallbackService

class MyDataMessageCallbackService : DataMessageCallbackService() {
    override fun processMessage(context: Context?, message: DataMessage?) {
        super.processMessage(context, message)
        LogUtils.i("MyDataMessageCallbackService", "processMessage p1:${message?.content}")
    }
}
