/*
 * Exposes one ordered list of locale tags in three shapes: the raw list, numbered beans and a
 * SparseArray of those beans. The beans are built once on first use and shared after that. The two
 * bean views are null or empty until TranslateControl.app is set, and the sparse array is rebuilt
 * on each read.
 */
package com.draretra.lib.lua.azure

import android.util.SparseArray
import com.draretra.lib.lua.TranslateControl
import com.draretra.lib.lua.utils.Logger

object BCPMappingV1 {
    /**
     * Order matters, because each tag's number comes from its position: "zh-CN", fifth, gets 5.
     * Inserting or removing a tag renumbers every tag after it.
     */
    private val bcpFullList = listOf(
        "ar-EG",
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
        "te-IN",
        "kn-IN",
        "af-ZA",
        "am-ET",
        "my-MM",
        "is-IS",
        "jv-ID",
        "km-KH",
        "lo-LA",
        "mk-MK",
        "sr-RS",
        "si-LK",
        "uk-UA",
        "uz-UZ",
        "zu-ZA",
    )
    /**
     * Built on the first bcpMap read that gets past the app check, then reused, so later reads get
     * the same beans.
     */
    private val languageList by lazy {
        buildLanguageList()
    }

    /**
     * One bean for each tag of the full list, numbered from 1 in its order.
     */
    fun buildLanguageList(): List<BcpLanguageBean> =
        bcpFullList.mapIndexed { index, bcp -> BcpLanguageBean(index + 1, bcp) }

    /**
     * Named getBCPMap for Java callers. It logs every read and returns null rather than the list
     * while TranslateControl.app is null.
     */
    @get:JvmName("getBCPMap")
    val bcpMap: List<BcpLanguageBean>?
        get() {
            Logger.i("BCPMappingV1", "getBCPMap: TranslateControl.app = ${TranslateControl.app}")
            if (TranslateControl.app == null) return null;
            return languageList
        }

    /**
     * Returns the backing list itself rather than a copy, under the Java name getBCPList.
     */
    @get:JvmName("getBCPList")
    val bcpList: List<String>
        get() = bcpFullList

    /**
     * A new SparseArray on each read, keyed by each bean's langCode and empty when bcpMap is null;
     * if two beans share a langCode, only the later one is kept.
     */
    val bcpSparse: SparseArray<BcpLanguageBean>
        get() {
            val sparseArray = SparseArray<BcpLanguageBean>();
            bcpMap?.forEach {
                sparseArray.put(it.langCode, it)
            }
            return sparseArray
        }
}
