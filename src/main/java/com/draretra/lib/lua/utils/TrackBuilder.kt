package com.draretra.lib.lua.utils

import org.json.JSONObject

/**
 * One tracking event of a service call: who served it, what was used (characters or seconds) and
 * how it ended.
 */
class TrackBuilder(
    private val serviceProvider: String,
    private val engine: String,
    private val serviceName: String,
    private val serviceChargeType: String,
    private val serviceScenario: String,
    private val duration: Int,
    private val serviceUsage: Int,
    private val isSucceed: Boolean,
    private val errorCode: Int
) {
    fun toJSON(): JSONObject = JSONObject()
        .put("service_provider", serviceProvider)
        .put("engine", engine)
        .put("service_name", serviceName)
        .put("service_charge_type", serviceChargeType)
        .put("service_scenario", serviceScenario)
        .put("duration", duration)
        .put("service_usage", serviceUsage)
        .put("is_succeed", isSucceed)
        .put("error_code", errorCode)
}
