package com.draretra.lib.lua.entity

/**
 * Languages told apart by the text's script; toString() gives the code sent to the engine.
 */
enum class Languages(private val code: String) {
    AUTO_DETECT("auto"),
    CHINESE_SIMPLIFIED("zh-CN"),
    JAPANESE("ja"),
    KOREAN("ko");

    override fun toString(): String = code
}
