package com.draretra.lib.lua.core

import com.draretra.lib.lua.TranslateHandler
import com.draretra.lib.lua.utils.LanguagesJudge
import org.json.JSONObject

object LuaCoreUtils {
    private const val DETECT_SCENE = "Unknown"

    /**
     * {"code":0,"data":{...}} with the fields that the block puts into data.
     */
    fun obtainResultJson(block: (JSONObject) -> Unit): JSONObject {
        val data = JSONObject()
        block(data)
        return JSONObject().put("code", 0).put("data", data)
    }

    /**
     * The language that the engine detects in the text; the text's own script decides when the
     * engine gives none.
     */
    fun obtainLanguageType(text: String, handler: TranslateHandler): String {
        val language = handler.doDetectLanguage(text, DETECT_SCENE)
        return if (language.isNullOrEmpty()) LanguagesJudge.parseLanForTxt(text) else language
    }
}
