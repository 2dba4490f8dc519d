package com.draretra.lib.lua.log

import com.draretra.lib.lua.utils.ILogger
import com.draretra.lib.lua.utils.Logger

/**
 * The SDK's log, under the name its core and speech classes use.
 */
object LogUtils : ILogger by Logger
