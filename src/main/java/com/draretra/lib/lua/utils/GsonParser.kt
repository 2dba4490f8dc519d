/*
 * Wraps one Gson that the Provider object builds once and getInstance hands out. A File is written
 * as its path string and read back as a new File, and nullSafe lets JSON null pass as null.
 */
package com.draretra.lib.lua.utils

import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.io.File

/**
 * One shared Gson for the SDK's cache entries and logs; a File is kept as its path.
 */
class GsonParser private constructor() {
    /**
     * A hierarchy adapter also covers subclasses of File, not only File itself.
     */
    private val gson = GsonBuilder().registerTypeHierarchyAdapter(File::class.java, object : TypeAdapter<File>() {
        override fun write(writer: JsonWriter, value: File) {
            writer.value(value.path)
        }

        override fun read(reader: JsonReader): File = File(reader.nextString())
    }.nullSafe()).create()

    fun toJsonString(value: Any?): String = gson.toJson(value)

    fun <T> toObject(json: String, clazz: Class<T>): T = gson.fromJson(json, clazz)

    object Provider {
        private val instance = GsonParser()

        fun getInstance(): GsonParser = instance
    }

    companion object {
        fun getInstance(): GsonParser = Provider.getInstance()
    }
}
