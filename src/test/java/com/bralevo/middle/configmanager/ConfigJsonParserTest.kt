package com.bralevo.middle.configmanager

import com.bralevo.middle.features.chat.ChatType
import com.bralevo.middle.model.config.lobby.AvailableNativeGames
import com.bralevo.middle.model.config.lobby.GamesSection
import com.bralevo.middle.model.config.lobby.HeaderSections
import com.bralevo.middle.model.config.lobby.LobbyStyles
import com.bralevo.middle.model.config.lobby.Section
import com.bralevo.middle.model.config.lobby.SectionsSortedMap
import com.bralevo.middle.model.config.lobby.style.JackpotsMapping
import com.bralevo.middle.model.menu.GameMenuStyle
import com.bralevo.middle.model.menu.MenuItemOs
import com.bralevo.middle.model.menu.MenuStyle
import com.bralevo.middle.model.sdk.EventParam
import com.bralevo.middle.model.sdk.ParamMap
import com.bralevo.middle.model.sdk.ParamValue
import com.bralevo.unified.commons.model.LicenseeSettings
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigJsonParserTest {
    private val parser = ConfigJsonParser()

    @Test
    fun orderSortGivesTheKeyOrderAndIsNoEntry() {
        // "order:sort" becomes the order and is not stored as a key.
        val styles = parser.fromJson("""{"order:sort":["b","a"],"a":{},"b":{}}""", LobbyStyles::class.java)
        assertEquals(listOf("b", "a"), styles.order)
        assertEquals(setOf("a", "b"), styles.keys)
        // Without "order:sort" the order is null, not an empty list.
        assertNull(parser.fromJson("""{"a":{}}""", LobbyStyles::class.java).order)
    }

    @Test
    fun sectionsAreReadAsTheClassTheirTypeNames() {
        // "games" maps to GamesSection, and an unknown type falls back to the base Section. "y" is
        // kept even though the order leaves it out.
        val map = parser.fromJson("""{"order:sort":["x"],"x":{"type":"games","styleId":"s","games":["g"]},"y":{"type":"other"}}""",
                SectionsSortedMap::class.java)
        assertEquals(listOf("x"), map.order)
        assertEquals(listOf("g"), (map.sections!!["x"] as GamesSection).games)
        assertEquals(Section::class.java, map.sections!!["y"]!!.javaClass)
    }

    @Test
    fun headerGroupsAreFlattenedAndALaterKeyWins() {
        // The sections of g1 and g2 are merged into one map, and "a" from g2 replaces "a" from g1.
        val header = parser.fromJson<HeaderSections>(JsonParser.parseString(
                """{"order:sort":["b","a"],"g1":{"a":{"type":"games"}},"g2":{"b":{"type":"other"},"a":{"type":"other"}}}"""),
                HeaderSections::class.java)
        assertEquals(listOf("b", "a"), header.order)
        assertEquals(setOf("a", "b"), header.sections!!.keys)
        assertEquals("other", header.sections!!["a"]!!.type)
    }

    @Test
    fun menuItemsTakeTheirKeysAsIds() {
        // The map key becomes the id and overrides an "id" in the item body ("x" gives way to
        // "logout").
        val menu = parser.fromJson("""{"menu:content":{"deposit":{},"logout":{"id":"x"}}}""", MenuStyle::class.java)
        assertEquals("deposit", menu.menuContent!!["deposit"]!!.id)
        assertEquals("logout", menu.menuContent!!["logout"]!!.id)
    }

    @Test
    fun gameMenuItemsAreSplitFromTheCommonStyle() {
        // Entries under "style:content" go to contentList and leave style.content null.
        val menu = parser.fromJson("""{"style:content":{"spin":{"os":"Android"}}}""", GameMenuStyle::class.java)
        assertEquals(MenuItemOs.ANDROID, menu.contentList["spin"]!!.os)
        assertNull(menu.style.content)
    }

    @Test
    fun chatTypeIgnoresCaseAndFallsBackToNone() {
        // "freshChat" matches FRESHCHAT whatever its case, and an unknown name gives NONE rather
        // than an error.
        fun chat(value: String) = parser.fromJson("""{"chat_type":"$value"}""", LicenseeSettings::class.java).chatType
        assertEquals(ChatType.FRESHCHAT, chat("freshChat"))
        assertEquals(ChatType.NONE, chat("Skype"))
    }

    @Test
    fun nativeGamesAndJackpotMappingAreReadFromArrays() {
        assertEquals(listOf("a", "b"), parser.fromJson("""["a","b"]""", AvailableNativeGames::class.java).games.toList())
        // This reads nested arrays: mapping[0] is ["x","y"], so mapping[0][1] is "y".
        assertEquals("y", parser.fromJson("""[["x","y"]]""", JackpotsMapping::class.java).mapping[0][1])
    }

    @Test
    fun eventParamsNest() {
        // A string becomes a ParamValue and an object becomes a nested ParamMap, to any depth.
        val params = parser.fromJson<EventParam>("""{"a":"1","b":{"c":"2"}}""", EventParam::class.java) as ParamMap
        assertEquals("1", (params.params["a"] as ParamValue).value)
        assertTrue((params.params["b"] as ParamMap).params["c"] is ParamValue)
    }
}
