/*
 * Int tags, checked by lint through @IntDef, for the job a response answers; the values run from 1
 * to 6.
 */
package com.draretra.lib.lua.entity

import androidx.annotation.IntDef

/**
 * The job a TranslateResponse answers.
 */
@IntDef(
    LuaCallbackType.TEXT_TO_SPEECH,
    LuaCallbackType.SPEECH_TO_TEXT,
    LuaCallbackType.TRANSLATE,
    LuaCallbackType.TRANSLITERATE,
    LuaCallbackType.AZURE_SPEECH_TO_TEXT,
    LuaCallbackType.ASSESSMENT
)
/**
 * SOURCE retention keeps the annotation out of the compiled classes, so only plain ints exist at
 * run time.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class LuaCallbackType {
    companion object {
        const val TEXT_TO_SPEECH = 1
        const val SPEECH_TO_TEXT = 2
        const val TRANSLATE = 3
        const val TRANSLITERATE = 4
        const val AZURE_SPEECH_TO_TEXT = 5
        const val ASSESSMENT = 6
    }
}
