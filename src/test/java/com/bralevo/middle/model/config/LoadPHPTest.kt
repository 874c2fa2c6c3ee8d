package com.bralevo.middle.model.config

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

class LoadPHPTest {
    /**
     * Each entry is prefixed with the environment name, so a mixed-up set shows in the asserts.
     */
    private fun urls(env: String) = "{\"brands\":[\"$env/brand.json\"],\"environments\":[\"$env/env.json\"]}"

    @Test
    fun decodesEachEnvironmentsUrlSets() {
        val load = Json.decodeFromString<LoadPHP>(
            "{\"dev_cdn\":${urls("dev")},\"uat_cdn\":${urls("uat")},\"preprod_cdn\":${urls("preprod")},\"prod_cdn\":${urls("prod")}}")
        assertEquals(listOf("dev/brand.json"), load.devCDN.brands)
        assertEquals(listOf("uat/env.json"), load.uatCDN.environments)
        assertEquals(listOf("preprod/brand.json"), load.preprodCDN.brands)
        assertEquals(listOf("prod/env.json"), load.prodCDN.environments)
    }

    /**
     * All four sets are required: leaving out prod_cdn makes decoding throw.
     */
    @Test(expected = SerializationException::class)
    fun aMissingSetFails() {
        Json.decodeFromString<LoadPHP>("{\"dev_cdn\":${urls("dev")},\"uat_cdn\":${urls("uat")},\"preprod_cdn\":${urls("preprod")}}")
    }
}
