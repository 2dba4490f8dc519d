/*
 * Mutable holder for one translation response: request context, text result, error, audio and
 * assessment data sit in public nullable properties that the producer fills in. append joins
 * streamed text into result, and toString prints most fields, showing audioData byte by byte.
 */
package com.draretra.lib.lua.entity

import java.io.File
import java.util.LinkedHashMap

class TranslateResponse {

    var url: String? = null
    var file: File? = null
    @LuaCallbackType
    var type: Int?= null
    var fileMD5: String? = null
    var engine: String? = null
    var srcLanguage: String? = null
    var targetLang: String? = null
    var result: String? = null
    var partEnd = false
    var resultId: String? = null
    var transLimit: String? = null //remain trans character limit
    var srcTransLit: String? = null
    var errorMessage: String? = null
    /**
     * LinkedHashMap keeps boundaries in the order they were put in.
     */
    var wordBoundary: LinkedHashMap<Long, TransWordBoundary>? = null
    var cached: Boolean = false
    var code = 0

    var audioType: String? = null
    var audioData: ByteArray? = null

    var luaResult: String? = null

    /**
     * A null result takes the text as it is; otherwise the text is added to the end, so "Hel" then
     * "lo" leaves "Hello".
     */
    fun append(text: String) {
        result?.let {
            result = it + text
        } ?: run {
            result = text
        }
    }

    var assessment: AssessmentResult? = null
    var assessmentStr: String? = null

    var assessmentTime: Double = 0.0

    override fun toString(): String {
        return "TranslateResponse(url=$url, file=$file, type=$type, fileMD5=$fileMD5, engine=$engine, srcLanguage=$srcLanguage, targetLang=$targetLang, result=$result, partEnd=$partEnd, resultId=$resultId, transLimit=$transLimit, srcTransLit=$srcTransLit, errorMessage=$errorMessage, wordBoundary=$wordBoundary, cached=$cached, code=$code, audioType=$audioType, audioData=${audioData?.contentToString()}, luaResult=$luaResult, assessmentResult=$assessment)"
    }

}
