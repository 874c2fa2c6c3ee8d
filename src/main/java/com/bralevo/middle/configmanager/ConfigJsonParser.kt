/*
 * Builds one Gson instance with custom deserializers for config models and exposes thin
 * `fromJson`/`toJson` wrappers over it. Several models carry an `"order:sort"` array, which is
 * pulled out into a separate order list before the remaining keys are mapped.
 * `SimpleDelegateTypeFactory` lets a subclass post-process a type while still reading it with the
 * adapter Gson would otherwise use, so a handler never re-enters itself. Several deserializers
 * read the outer `gson` field, which is assigned only after registration; they run only at parse
 * time, when it is already set.
 */
package com.bralevo.middle.configmanager

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.bralevo.middle.features.chat.ChatType
import com.bralevo.middle.model.config.lobby.AvailableNativeGames
import com.bralevo.middle.model.config.lobby.HeaderSections
import com.bralevo.middle.model.config.lobby.LobbyContent
import com.bralevo.middle.model.config.lobby.Section
import com.bralevo.middle.model.config.lobby.SectionsSortedMap
import com.bralevo.middle.model.config.lobby.style.JackpotsMapping
import com.bralevo.middle.model.config.lobby.style.Style
import com.bralevo.middle.model.config.promotions.PromotionViewType
import com.bralevo.middle.model.menu.GameMenuItemStyle
import com.bralevo.middle.model.menu.GameMenuStyle
import com.bralevo.middle.model.menu.MenuItemOs
import com.bralevo.middle.model.menu.MenuStyle
import com.bralevo.middle.model.sdk.EventParam
import com.bralevo.middle.model.sdk.ParamMap
import com.bralevo.middle.model.sdk.ParamValue
import com.bralevo.middle.model.sdk.TagInfo
import com.bralevo.unified.commons.menu.Action
import com.bralevo.unified.commons.model.OrderedJSONObject
import com.bralevo.unified.commons.model.RegulationType
import com.bralevo.unified.commons.model.filter.Visibility

import java.io.BufferedReader
import java.lang.reflect.Type

import org.json.JSONException
import org.json.JSONObject

class ConfigJsonParser {

    private val gson: Gson

    /**
     * The adapters must be registered before `create()`, because the built Gson is immutable. The
     * anonymous deserializers only capture `gson` and read it later.
     */
    init {
        val builder = GsonBuilder()
        registerTypeAdapters(builder)
        gson = builder.create()
    }

    @Throws(JsonSyntaxException::class)
    fun <T> fromJson(json: String, classOfT: Class<T>): T = gson.fromJson(json, classOfT)

    @Throws(JsonSyntaxException::class)
    fun <T> fromJson(json: String, typeOfT: Type): T = gson.fromJson(json, typeOfT)

    @Throws(JsonSyntaxException::class)
    fun <T> fromJson(json: JsonElement, typeOfT: Type): T = gson.fromJson(json, typeOfT)

    @Throws(JsonSyntaxException::class)
    fun <T> fromJson(json: BufferedReader, typeOfT: Type): T = gson.fromJson(json, typeOfT)

    fun toJson(src: Any?): String = gson.toJson(src)

    private fun registerTypeAdapters(builder: GsonBuilder) {
        builder.apply {
            registerTypeAdapterFactory(object : SimpleDelegateTypeFactory<OrderedJSONObject<*>>(OrderedJSONObject::class.java) {
                    @Throws(JsonParseException::class)
                    public override fun deserialize(json: JsonElement, typeOfT: Type?, context: JsonDeserializationContext): OrderedJSONObject<*> {
                        try {
                            val jsonObject = JSONObject(json.toString())

                            var sort: MutableList<String>? = null
                            if (jsonObject.has("order:sort")) {
                                val order = jsonObject.getJSONArray("order:sort")
                                sort = ArrayList(order.length())
                                for (i in 0 until order.length()) {
                                    sort.add(order.getString(i))
                                }
                                jsonObject.remove("order:sort")
                            }
                            // The type is a subclass of `OrderedJSONObject`, so the factory's
                            // context sends it to the delegate adapter and not back into this
                            // method.
                            val result = context.deserialize<OrderedJSONObject<Any>>(JsonParser().parse(jsonObject.toString()), typeOfT)
                            result.setOrder(sort)
                            return result
                        } catch (e: JSONException) {
                            throw IllegalArgumentException(e.message)
                        }

                    }
                })
            registerTypeAdapterFactory(object : SimpleDelegateTypeFactory<Section>(Section::class.java) {
                @Throws(JsonParseException::class)
                override fun deserialize(jsonElement: JsonElement, type: Type?, context: JsonDeserializationContext): Section {
                    val section = context.deserialize<Section>(jsonElement, Section::class.java)
                    val concreteType = TypeToken.get(LobbyContent.resolveSectionClass(section.type, section.styleId)).type
                    return context.deserialize<Section>(jsonElement, concreteType)
                }
            })
            registerTypeAdapter(SectionsSortedMap::class.java, object : JsonDeserializer<SectionsSortedMap> {

                // `remove` mutates the incoming element. A missing `"order:sort"` leaves `order`
                // null, since Gson returns null for a null tree. Each remaining key maps to a
                // `Section`, which goes through the `Section` factory.
                override fun deserialize(element: JsonElement, type: Type?, context: JsonDeserializationContext?): SectionsSortedMap {
                    val sectionsSortedMap = SectionsSortedMap()
                    val elObject = element.asJsonObject
                    sectionsSortedMap.order = gson.fromJson(elObject.get("order:sort"), object : TypeToken<List<String>>() {}.type)
                    elObject.remove("order:sort")
                    sectionsSortedMap.sections = gson.fromJson(elObject, object : TypeToken<Map<String, Section>>() {}.type)
                    return sectionsSortedMap
                }
            })
            registerTypeAdapter(HeaderSections::class.java, object : JsonDeserializer<HeaderSections> {

                @Throws(JsonParseException::class)
                override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): HeaderSections {
                    val headerSections = HeaderSections()
                    val elObject = json.asJsonObject

                    headerSections.order = gson.fromJson(elObject.get("order:sort"), object : TypeToken<List<String>>() {}.type)
                    elObject.remove("order:sort")

                    val finalMap = JsonObject()
                    for (entry in elObject.entrySet()) {
                        val subMap = entry.value.asJsonObject
                        for (subEntry in subMap.entrySet()) {
                            finalMap.add(subEntry.key, subEntry.value)
                        }
                    }

                    headerSections.sections = gson.fromJson(finalMap, object : TypeToken<Map<String, Section>>() {}.type)
                    return headerSections
                }
            })
            registerTypeAdapterFactory(object : SimpleDelegateTypeFactory<MenuStyle>(MenuStyle::class.java) {
                @Throws(JsonParseException::class)
                public override fun deserialize(json: JsonElement, typeOfT: Type?, context: JsonDeserializationContext): MenuStyle {
                    val menu = context.deserialize<MenuStyle>(json, MenuStyle::class.java)
                    if (menu.menuContent != null) {
                        for (entry in menu.menuContent.entries) {
                            entry.value.setId(entry.key)
                        }
                    }
                    return menu
                }
            })
            registerTypeAdapter(RegulationType::class.java, RegulationTypeAdapter())
            registerTypeAdapter(ChatType::class.java, object : JsonDeserializer<ChatType> {
                @Throws(JsonParseException::class)
                override fun deserialize(jsonElement: JsonElement, type: Type, jsonDeserializationContext: JsonDeserializationContext): ChatType {
                    return try {
                        // Matching ignores case because `uppercase()` is locale-independent. Any
                        // name that is not a constant becomes `NONE` instead of failing the whole
                        // parse.
                        ChatType.valueOf(jsonElement.asString.uppercase())
                    } catch (e: IllegalArgumentException) {
                        ChatType.NONE
                    }

                }
            })
            registerTypeAdapter(Action::class.java, ActionTypeAdapter())
            registerTypeAdapter(PromotionViewType::class.java, PromotionViewTypeAdapter())
            registerTypeAdapter(Visibility::class.java, VisibilityTypeAdapter())
            registerTypeAdapter(TagInfo.Type::class.java, TagInfoTypeAdapter())
            registerTypeAdapter(MenuItemOs::class.java, MenuItemOsTypeAdapter())
            registerTypeAdapter(GameMenuStyle::class.java, object : JsonDeserializer<GameMenuStyle> {
                @Throws(JsonParseException::class)
                override fun deserialize(jsonElement: JsonElement, type: Type, jsonDeserializationContext: JsonDeserializationContext): GameMenuStyle {
                    // `"style:content"` is taken out before the rest is read as a common `Style`,
                    // so the item map is not mapped onto `Style` fields. If the key is absent,
                    // `menuMap` is null and the content list is set to null.
                    val menuMap = jsonElement.asJsonObject.get("style:content")
                    jsonElement.asJsonObject.remove("style:content")
                    val commonStyle = jsonDeserializationContext.deserialize<Style>(jsonElement, Style::class.java)
                    val menuStyle = GameMenuStyle(commonStyle)
                    val mapType = object : TypeToken<Map<String, GameMenuItemStyle>>() {}.type
                    val menuContentList = gson.fromJson<MutableMap<String, GameMenuItemStyle>>(menuMap, mapType)
                    menuStyle.setContentList(menuContentList)
                    return menuStyle
                }
            })
            registerTypeAdapter(AvailableNativeGames::class.java, object : JsonDeserializer<AvailableNativeGames> {
                @Throws(JsonParseException::class)
                override fun deserialize(jsonElement: JsonElement, type: Type, jsonDeserializationContext: JsonDeserializationContext): AvailableNativeGames {
                    // The element must be a JSON array of strings.
                    val games = gson.fromJson(jsonElement, Array<String>::class.java)
                    return AvailableNativeGames(games)
                }
            })
            registerTypeAdapter(JackpotsMapping::class.java, object : JsonDeserializer<JackpotsMapping> {
                @Throws(JsonParseException::class)
                override fun deserialize(jsonElement: JsonElement, type: Type, jsonDeserializationContext: JsonDeserializationContext): JackpotsMapping {
                    // The element must be an array of string arrays, such as `[["a","b"],["c"]]`.
                    val jp = gson.fromJson<Array<Array<String>>>(jsonElement, Array<Array<String>>::class.java)
                    return JackpotsMapping(jp)
                }
            })
            registerTypeAdapter(EventParam::class.java, object : JsonDeserializer<EventParam> {
                override fun deserialize(jsonElement: JsonElement, typeOfT: Type, context: JsonDeserializationContext): EventParam {
                    // The deserialization is recursive. Objects become `ParamMap`, and each of
                    // their values passes back through this deserializer, so nested objects become
                    // nested maps. Any other element becomes `ParamValue` via `asString`, so
                    // numbers and booleans are kept as their text.
                    return if (jsonElement is JsonObject) {
                        val map = object : TypeToken<Map<String?, EventParam?>?>() {}.type
                        ParamMap(gson.fromJson<MutableMap<String, Any>>(jsonElement, map))
                    } else {
                        ParamValue(jsonElement.asString)
                    }

                }
            })
        }
    }

    /**
     * A subclass implements only `deserialize`. The factory handles null JSON, writing, and
     * routing of nested reads.
     */
    internal abstract inner class SimpleDelegateTypeFactory<T>(val classType: Class<T>) : TypeAdapterFactory {
        private val deserializer: JsonDeserializer<T> = object : JsonDeserializer<T> {
            override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): T? =
                    this@SimpleDelegateTypeFactory.deserialize(json, typeOfT, context)
        }

        @Throws(JsonParseException::class)
        abstract fun deserialize(json: JsonElement, typeOfT: Type?, context: JsonDeserializationContext): T?

        override fun <R> create(gson: Gson, type: TypeToken<R>): TypeAdapter<R>? {
            // The factory matches `classType` and any subclass of it. Returning null lets Gson try
            // its next factory for every other type.
            if (type.rawType != classType && !classType.isAssignableFrom(type.rawType)) {
                return null
            }

            // The delegate is the adapter Gson would pick if this factory were not registered,
            // normally the reflective one for the exact requested type.
            val delegateAdapter = gson.getDelegateAdapter(this, type)
            return object : TypeAdapter<R>() {
                override fun write(out: JsonWriter, value: R) {
                    // Writing is not customised; values serialize exactly as the delegate writes
                    // them.
                    delegateAdapter.write(out, value)
                }

                override fun read(input: JsonReader): R? {
                    // The whole value is read into a tree so the subclass can inspect it more than
                    // once. JSON null returns null without calling the subclass.
                    val json = JsonParser().parse(input)
                    if (json.isJsonNull) {
                        return null
                    }
                    // Types handled by this factory are read by the next adapter in the chain to avoid recursion
                    val context = object : JsonDeserializationContext {
                        override fun <U> deserialize(element: JsonElement, typeOfT: Type): U {
                            val token = TypeToken.get(typeOfT)
                            // Nested reads of other types go through the full Gson, so their own
                            // registered adapters still apply.
                            return if (classType.isAssignableFrom(token.rawType)) {
                                gson.getDelegateAdapter(this@SimpleDelegateTypeFactory, token).fromJsonTree(element) as U
                            } else {
                                gson.fromJson(element, typeOfT)
                            }
                        }
                    }
                    // The subclass receives the requested type, which can be a subclass of
                    // `classType`.
                    return deserializer.deserialize(json, type.type, context) as R
                }
            }
        }

        /**
         * Returns the class of the receiver's static type as resolved at compile time, not its
         * runtime class.
         */
        inline fun <reified T : Any> T.logTag(): Class<T> = T::class.java
    }

}
