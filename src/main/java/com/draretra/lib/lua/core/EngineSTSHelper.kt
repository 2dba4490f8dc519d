package com.draretra.lib.lua.core

/**
 * Keeps the last STS token of each business until it expires.
 */
object EngineSTSHelper {
    private val tokens = HashMap<String, StsData>()

    @Synchronized
    fun activeApiKey(business: String, stsData: StsData) {
        tokens[business] = stsData
    }

    /**
     * The kept token of the business, or null when there is none or it has expired.
     */
    @Synchronized
    fun obtainValidApiKey(productCode: String): StsData? = tokens[productCode]?.takeIf { it.isValid() }
}
