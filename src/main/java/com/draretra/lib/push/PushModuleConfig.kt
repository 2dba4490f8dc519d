package com.draretra.lib.push

import android.app.Application
import com.draretra.lib.push.core.BaseModuleConfig
import com.draretra.lib.push.fcm.FcmPush
import com.draretra.lib.push.hw.HWPush
import com.draretra.lib.push.mi.MiPush
import com.draretra.lib.push.oppo.OppoPush
import com.draretra.lib.push.vivo.VivoPush

/**
 * Registers the five vendor plugins with PushManager; named in the manifest's meta-data.
 */
class PushModuleConfig : BaseModuleConfig() {
    override fun onCreate(application: Application) {
        listOf(FcmPush(), HWPush(), MiPush(), OppoPush(), VivoPush()).forEach { PushManager.instance.registerPlugin(it) }
    }
}
