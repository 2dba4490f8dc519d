/*
 * Guesses whether text is mostly Chinese, Japanese or Korean by sorting each letter into a
 * language by its Unicode block and taking the largest count. getLanguageStyle does the counting
 * and returns a FullNameStyle constant. It calls guessCJKNameStyle to place ideographs shared by
 * all three languages according to the letters that follow them. parseLanForTxt turns that style
 * into a Languages value and keeps auto-detect when no language wins.
 */
package com.draretra.lib.lua.utils

import android.text.TextUtils
import android.util.Log
import androidx.annotation.IntDef
import com.draretra.lib.lua.entity.Languages

class LanguagesJudge {

    companion object {
        private const val TAG = "LanguagesJudge"

        /**
         * 根据文本判断语言类型
         */
        fun parseLanForTxt(text: String?): String {
            // Auto-detect is the result for empty text, an UNDEFINED style and any exception;
            // getLanguageStyle never returns CJK or WESTERN, so no other style needs a mapping.
            var language = Languages.AUTO_DETECT.toString()

            if (TextUtils.isEmpty(text)) {
                Log.w(TAG, "parseLanForTxt text null")
                return language
            }

            try {
                val type = getLanguageStyle(text)
                if (type == LanguagesJudge.FullNameStyle.CHINESE) {
                    language = Languages.CHINESE_SIMPLIFIED.toString()
                } else if (type == LanguagesJudge.FullNameStyle.JAPANESE) {
                    language = Languages.JAPANESE.toString()
                } else if (type == LanguagesJudge.FullNameStyle.KOREAN) {
                    language = Languages.KOREAN.toString()
                }
            } catch (e: Exception) {
                Log.e(TAG, "", e)
            }

            Log.i(TAG, "parseLanForTxt language=$language")
            return language
        }

        /**
         * 根据样式计算出语言类型
         *
         * @param name 文本
         * @return 语言类型
         */
        @FullNameStyle
        fun getLanguageStyle(name: String?): Int {
            // Null gives UNDEFINED; otherwise each letter code point adds one to exactly one of
            // four counters, while digits, spaces and other non-letters add nothing.
            if (name == null) {
                return FullNameStyle.UNDEFINED
            }
            val length = name.length
            var offset = 0
            var latin = 0
            var chinese = 0
            var japanese = 0
            var korean = 0
            while (offset < length) {
                // codePointAt reads a surrogate pair as one code point, and the charCount step
                // below moves two chars past it, as for an Extension B ideograph.
                val codePoint = name.codePointAt(offset)
                if (Character.isLetter(codePoint)) {
                    val ub = Character.UnicodeBlock.of(codePoint)
                    if (!isLatinUnicodeBlock(ub)) {
                        //还有别的国家的
                        if (isCJKUnicodeBlock(ub)) {
                            // A shared ideograph is placed by looking ahead from the next code
                            // point. In "東京です", 東 counts as Chinese because 京 is found first, and
                            // 京 counts as Japanese because で follows, giving three Japanese to one
                            // Chinese. An ideograph with no later matching letter comes back as
                            // CJK and counts as Latin.
                            when (guessCJKNameStyle(name, offset + Character.charCount(codePoint))) {
                                FullNameStyle.CHINESE -> chinese++
                                FullNameStyle.JAPANESE -> japanese++
                                FullNameStyle.KOREAN -> korean++
                                else -> latin++
                            }
                        } else if (isKoreanUnicodeBlock(ub)) {
                            korean++
                        } else if (isJapanesePhoneticUnicodeBlock(ub)) {
                            japanese++
                        } else if (isChineseUnicodeBlock(ub)) {
                            chinese++
                        } else {
                            //无法确定
                            latin++
                        }
                    } else {
                        latin++
                    }
                }

                offset += Character.charCount(codePoint)
            }

            //优先判断日韩文字
            var maxStyle = FullNameStyle.KOREAN
            var maxCount = korean
            // Ties go to the earlier candidate: Korean wins an equal count with Japanese, and
            // Chinese must strictly exceed the Korean or Japanese count.
            if (japanese > korean) {
                maxStyle = FullNameStyle.JAPANESE
                maxCount = japanese
            }
            if (maxCount < chinese) {
                maxStyle = FullNameStyle.CHINESE
                maxCount = chinese
            }
            // Latin, which includes unresolved ideographs, wins only outright. "中文" counts 中 as
            // Chinese and 文, with nothing after it, as Latin, and the 1–1 tie returns CHINESE.
            return if (maxCount >= latin) maxStyle else FullNameStyle.UNDEFINED
        }

        private fun isLatinUnicodeBlock(ub: Character.UnicodeBlock): Boolean {
            // Blocks are compared by identity, which works because Character.UnicodeBlock values
            // are shared constants.
            return ub === Character.UnicodeBlock.BASIC_LATIN || ub === Character.UnicodeBlock.LATIN_1_SUPPLEMENT || ub === Character.UnicodeBlock.LATIN_EXTENDED_A || ub === Character.UnicodeBlock.LATIN_EXTENDED_B || ub === Character.UnicodeBlock.LATIN_EXTENDED_ADDITIONAL
        }

        private fun isCJKUnicodeBlock(ub: Character.UnicodeBlock): Boolean {
            return ub === Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS || ub === Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A || ub === Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B || ub === Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION || ub === Character.UnicodeBlock.CJK_RADICALS_SUPPLEMENT || ub === Character.UnicodeBlock.CJK_COMPATIBILITY || ub === Character.UnicodeBlock.CJK_COMPATIBILITY_FORMS || ub === Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS || ub === Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS_SUPPLEMENT
        }

        private fun isChineseUnicodeBlock(ub: Character.UnicodeBlock): Boolean {
            return ub === Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS || ub === Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS || ub === Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A || ub === Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_B || ub === Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION || ub === Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS || ub === Character.UnicodeBlock.GENERAL_PUNCTUATION
        }

        private fun isKoreanUnicodeBlock(ub: Character.UnicodeBlock): Boolean {
            return ub === Character.UnicodeBlock.HANGUL_SYLLABLES || ub === Character.UnicodeBlock.HANGUL_JAMO || ub === Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO
        }

        private fun isJapanesePhoneticUnicodeBlock(ub: Character.UnicodeBlock): Boolean {
            // HALFWIDTH_AND_FULLWIDTH_FORMS is also in the Chinese list, but both callers run the
            // Japanese test first, so halfwidth and fullwidth letters, fullwidth Latin included,
            // count as Japanese.
            return ub === Character.UnicodeBlock.KATAKANA || ub === Character.UnicodeBlock.KATAKANA_PHONETIC_EXTENSIONS || ub === Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS || ub === Character.UnicodeBlock.HIRAGANA
        }

        /**
         * Scans forward from offset and returns at the first letter in a Japanese phonetic, Korean
         * or Chinese block, checked in that order for each code point. Latin and other letters are
         * skipped, and reaching the end gives CJK.
         */
        private fun guessCJKNameStyle(name: String, offset: Int): Int {
            val length = name.length
            var currOffset = offset
            while (currOffset < length) {
                val codePoint = name.codePointAt(currOffset)
                if (Character.isLetter(codePoint)) {
                    val ub = Character.UnicodeBlock.of(codePoint)
                    when {
                        isJapanesePhoneticUnicodeBlock(ub) -> {
                            return FullNameStyle.JAPANESE
                        }
                        isKoreanUnicodeBlock(ub) -> {
                            return FullNameStyle.KOREAN
                        }
                        isChineseUnicodeBlock(ub) -> {
                            return FullNameStyle.CHINESE
                        }
                    }
                }
                currOffset += Character.charCount(codePoint)
            }

            // China, Korea, Japan, Taiwan, Singapore?
            return FullNameStyle.CJK
        }
    }

    @IntDef(
            FullNameStyle.UNDEFINED,
            FullNameStyle.WESTERN,
            FullNameStyle.CJK,
            FullNameStyle.CHINESE,
            FullNameStyle.JAPANESE,
            FullNameStyle.KOREAN
    )
    /**
     * SOURCE retention means the IntDef only guides lint and the IDE; at runtime these are plain
     * Int values.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class FullNameStyle {
        companion object {
            const val UNDEFINED = 0
            const val WESTERN = 1
            const val CJK = 2
            const val CHINESE = 3
            const val JAPANESE = 4
            const val KOREAN = 5
        }
    }
}
