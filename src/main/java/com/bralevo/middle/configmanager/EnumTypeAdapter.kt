package com.bralevo.middle.configmanager

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Reads an enum constant by its name, ignoring case; an unknown name gives the fallback.
 */
open class EnumTypeAdapter<T : Enum<T>>(private val values: Array<T>, private val fallback: T?) : JsonDeserializer<T> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): T? =
            values.firstOrNull { it.name.equals(json.asString, true) } ?: fallback
}
