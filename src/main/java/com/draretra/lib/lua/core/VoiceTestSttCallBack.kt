/*
 * Turns a finished voice test into the result JSON for runVoiceTestRecognizer's caller and
 * supplies credentials when asked. onComplete wraps the response fields, adds a duration track
 * entry counted in whole seconds since start, and passes the string to callback.
 */
package com.draretra.lib.lua.core

import android.util.Log
import com.draretra.lib.lua.azure.msstt.STTCallBack
import com.draretra.lib.lua.entity.TransAzureConfig
import com.draretra.lib.lua.entity.TranslateResponse
import com.draretra.lib.lua.utils.TrackConstants
import com.draretra.lib.lua.utils.TransUtil
import org.json.JSONObject

class VoiceTestSttCallBack(
    private val start: Long,
    private val serviceScenario: String,
    private val callback: (String) -> Unit
) : STTCallBack {
    override fun onComplete(result: TranslateResponse) {
        val endTime = System.currentTimeMillis()
        // Truncated whole seconds since the callback was created; the track's engine defaults to
        // "bing_app" when the response names none.
        val seconds = ((endTime - start) / 1000).toInt()
        LuaCoreUtils.obtainResultJson(onCompleteJson(result)).also {
            it.put(
                "track",
                TransUtil.createTrackFromResponse(
                    result.engine ?: "bing_app",
                    TrackConstants.ServiceProviderUsageServiceName.STT,
                    TrackConstants.ServiceProviderUsageServiceChargeType.duration,
                    serviceScenario,
                    "",
                    result.code == 0,
                    result.code,
                    seconds
                )
            )
        }.let {
            callback.invoke(it.toString())
        }
    }

    /**
     * assessmentStr is parsed as JSON here. Putting a null value removes the key, so a missing
     * assessment leaves the field out.
     */
    private fun onCompleteJson(result: TranslateResponse): (JSONObject) -> Unit = {
        it.put("code", result.code)
        it.put("message", result.errorMessage ?: "")
        it.put("language", result.targetLang)
        it.put("assessment", result.assessmentStr?.let { json -> JSONObject(json) })
        it.put("assessment_time", result.assessmentTime)
    }

    /**
     * Reuses a valid cached voice_evaluation key or else requests a new one. When neither yields a
     * key, the config carries an empty key and region instead of throwing.
     */
    override fun onRenewToken(): TransAzureConfig {
        val sts = EngineSTSHelper.obtainValidApiKey("voice_evaluation")
            ?: EngineConfigHelper.requestSTSKey("voice_evaluation", "azure", "access_token")
        Log.i("TranslationApi", "doVoiceTestRecognizer onRenewToken:$sts")
        return TransAzureConfig().also {
            it.key= sts?.token?:""
            it.region= sts?.region?:""
        }
    }
}
