package com.draretra.lib.lua.core

/**
 * The environment the SDK works in, given by the caller at init.
 */
interface EnvHandler {
    /**
     * Base URL of the engine server, without a trailing slash.
     */
    fun obtainEndPoint(): String
}
