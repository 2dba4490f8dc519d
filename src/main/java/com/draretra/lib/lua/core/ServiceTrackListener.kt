package com.draretra.lib.lua.core

import org.json.JSONObject

/**
 * Gets the tracking event of every service call.
 */
interface ServiceTrackListener {
    fun onTrack(track: JSONObject)
}
