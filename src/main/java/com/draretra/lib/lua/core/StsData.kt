package com.draretra.lib.lua.core

import com.google.gson.annotations.SerializedName

/**
 * An STS token as the engine server gives it; requestTime is when it was fetched (ms).
 */
class StsData {
    var token: String = ""
    var region: String = ""
    @SerializedName("expires_in")
    var expiresIn: Long = 0
    var requestTime: Long = 0

    /**
     * True while now is before requestTime plus the seconds the server gave.
     */
    fun isValid(): Boolean = System.currentTimeMillis() < requestTime + expiresIn * 1000
}
