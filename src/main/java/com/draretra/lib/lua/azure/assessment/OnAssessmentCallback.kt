/*
 * Receives a ready signal when audio starts, then either the assessment result or an error code,
 * each with audio and duration.
 */
package com.draretra.lib.lua.azure.assessment

import org.json.JSONObject

interface OnAssessmentCallback {

    fun onAssessmentReady()

    fun onSuccess(voiceData: ByteArray, voicePath: String?, duration: Long, assessmentRes: JSONObject)

    fun onError(code: Int, message: String?, voiceData: ByteArray?, voicePath: String?, duration: Long)

}
