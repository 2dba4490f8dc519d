package com.draretra.base.util

import com.google.gson.Gson

object JsonUtils {
    private val gson = Gson()

    /**
     * The object that the JSON text describes, or null when the text doesn't fit the class.
     */
    fun <T> fromJson(json: String, clazz: Class<T>): T? {
        return try {
            gson.fromJson(json, clazz)
        } catch (e: Exception) {
            null
        }
    }
}
