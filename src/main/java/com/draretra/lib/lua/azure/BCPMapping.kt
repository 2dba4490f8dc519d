/*
 * Holds a fixed set of locale tags in language-region form, for membership tests.
 */
package com.draretra.lib.lua.azure

object BCPMapping {

    /**
     * A lookup must match exactly, case included, so "en-us" is not found. The set has ar-AE,
     * which the list in BCPMappingV1 lacks.
     */
    val set = setOf(
        "ar-EG",
        "ar-AE",
        "bg-BG",
        "ca-ES",
        "zh-HK",
        "zh-CN",
        "zh-TW",
        "hr-HR",
        "cs-CZ",
        "da-DK",
        "en-US",
        "en-GB",
        "et-EE",
        "fil-PH",
        "fi-FI",
        "fr-FR",
        "de-DE",
        "el-GR",
        "gu-IN",
        "he-IL",
        "hi-IN",
        "nl-NL",
        "hu-HU",
        "id-ID",
        "ga-IE",
        "it-IT",
        "ja-JP",
        "ko-KR",
        "lv-LV",
        "ms-MY",
        "mt-MT",
        "mr-IN",
        "nb-NO",
        "fa-IR",
        "pl-PL",
        "pt-BR",
        "ro-RO",
        "ru-RU",
        "sk-SK",
        "sl-SI",
        "es-ES",
        "lt-LT",
        "sv-SE",
        "ta-IN",
        "th-TH",
        "tr-TR",
        "sw-KE",
        "vi-VN",
        "is-IS"
    )

}
