package com.draretra.lib.lua.entity

/**
 * The engine that serves each job, as the engine config names it ("azure" or a Lua engine).
 */
data class TransTargetTranslate(
    val speech_to_text: String,
    val text_to_speech: String,
    val translate: String,
    val transliterate: String,
    val detect_lang: String
)
