/*
 * Companion helpers that test a string either digit by digit or against one regex of ASCII
 * letters, digits, whitespace and listed punctuation.
 */
package com.draretra.base.util

import kotlin.text.Regex

class RegexUtils{
    companion object{
         /**
          * An empty string returns true because the loop never runs. Character.isDigit also
          * accepts non-ASCII digits.
          */
         fun isNumeric(str: String): Boolean {
             var i = str.length

              while (--i >= 0) {
                  if (!Character.isDigit(str[i])) { return false
                  }
              }

             return true
        }

        private const val LATIN_PATTERN = "^[0-9A-Za-z\\?><!\\.\\(\\),\\s\\$\\%\\#&@*\\{\\}\\+\\-_=~\\/#\\^;:'\"\\[\\]\\|\\\\]+\$"

        fun isLatinWord(word: String): Boolean {

            return word.isNotEmpty() && word.matches(Regex(LATIN_PATTERN))
        }
    }

}
