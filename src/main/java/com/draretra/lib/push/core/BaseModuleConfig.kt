package com.draretra.lib.push.core

import android.app.Application

/**
 * A module's set-up: RouterManager builds each subclass named in the manifest's meta-data with
 * the value "ModuleConfig" and calls onCreate.
 */
abstract class BaseModuleConfig {
    abstract fun onCreate(application: Application)
}
