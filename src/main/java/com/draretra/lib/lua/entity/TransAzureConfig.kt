package com.draretra.lib.lua.entity

/**
 * Azure speech settings: a subscription key or an STS token, and the region they belong to.
 */
class TransAzureConfig {
    var region: String? = null
    var key: String? = null
    var token: String? = null
}
