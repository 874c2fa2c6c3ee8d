package com.bralevo.middle.urltemplate

import android.net.Uri
import com.bralevo.middle.waitingmessages.StandInServices
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UrlTemplateImplTest {
    private val services = StandInServices()
    private val middle get() = services.middle

    @After
    fun tearDown() = services.close()

    @Test
    fun everyPlaceholderOfPathAndQueryIsExpandedAndAnUnknownOneStays() {
        // The brand config names the URL service's key of each URL id.
        middle.repository.urlsConfig["bet365_countries"] = "bet365Countries"
        services.pas.urls["bet365Countries"] = "GB,IE"
        services.pas.urls["bet365_domain"] = "games.bet365.test"
        services.pas.urls["global_domain"] = "games.global.test"
        // IE is in the "GB,IE" list, so the bet365 domain is expected over the global one.
        middle.repository.currentCountryCode = "IE"
        services.login()
        middle.repository.userInfo.balanceInfo.currencyId = "EUR"
        // The assertions expect the "|" before cur to end up separating cur from mode, as "&"
        // does.
        val template = "https://[domain]/{language}/lobby/{gamecode}?user=[username]&mode=[realmode]|cur=[currency]" +
                "&game={gamecode}&token=[temptoken]&other=[nope]&af=[appsflyerid]"

        val result = middle.urlTemplate.processUrl("lobby", template, mapOf("game_code" to "roulette")).test()
        // processUrl answers asynchronously, so the main looper is idled until a value or an error
        // arrives.
        services.idleUntil("the url") { result.valueCount() + result.errorCount() > 0 }
        val url = Uri.parse(result.assertNoErrors().values()[0])

        assertEquals("games.bet365.test", url.authority)
        // The language segment is compared with the language manager's own answer, so the test
        // holds for any device locale.
        assertEquals(listOf(middle.languageManager.getLanguageForUrlTemplate(services.app), "lobby", "roulette"), url.pathSegments)
        assertEquals("ann", url.getQueryParameter("user"))
        assertEquals("1", url.getQueryParameter("mode"))
        assertEquals("EUR", url.getQueryParameter("cur"))
        assertEquals("roulette", url.getQueryParameter("game"))
        // The temp token differs on every call, so it is checked through the gateway, not by
        // value.
        assertTrue(services.gateway.isTempToken("ann", url.getQueryParameter("token")!!))
        assertEquals("[nope]", url.getQueryParameter("other"))
        assertTrue(url.getQueryParameter("af")!!.isNotEmpty())
    }

    @Test
    fun aNullUrlIsTemplatedAsAnEmptyOne() {
        val empty = middle.urlTemplate.processUrl("lobby", "", emptyMap()).test()
        val none = middle.urlTemplate.processUrl("lobby", null, emptyMap()).test()
        services.idleUntil("the urls") { empty.isTerminated && none.isTerminated }
        // Null is compared with the empty template's result, not with a fixed string.
        assertEquals(empty.assertNoErrors().values(), none.assertNoErrors().values())
    }
}
