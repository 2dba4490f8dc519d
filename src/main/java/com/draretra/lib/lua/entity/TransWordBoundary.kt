package com.draretra.lib.lua.entity

/**
 * One spoken word: its offset and length in the text, and where it starts in the audio (ms).
 */
class TransWordBoundary {
    var textOffset: Long = 0
    var wordLength: Long = 0
    var audioOffset: Long = 0
}
