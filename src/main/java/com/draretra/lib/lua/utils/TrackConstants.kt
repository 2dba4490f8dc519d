package com.draretra.lib.lua.utils

/**
 * Values of the tracking event's service name and charge type.
 */
object TrackConstants {
    object ServiceProviderUsageServiceName {
        const val translate = "translate"
        const val TTS = "tts"
        const val STT = "stt"
    }

    object ServiceProviderUsageServiceChargeType {
        const val characters = "characters"
        const val duration = "duration"
    }
}
