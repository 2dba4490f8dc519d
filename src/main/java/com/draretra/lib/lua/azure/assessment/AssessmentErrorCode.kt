package com.draretra.lib.lua.azure.assessment

/**
 * Why a microphone assessment gave no result.
 */
enum class AssessmentErrorCode(val code: Int) {
    NO_MATCH(-2),
    NO_VOICE(-3),
    FAILED(-4),
    CANCEL(-5)
}
