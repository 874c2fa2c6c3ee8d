package com.bralevo.middle.settings

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SharedPreferencesSettingsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun settingsSurviveANewInstance() {
        SharedPreferencesSettings(context).apply {
            isAgeVerified = true
            login = "bob"
            mainScreenSortState = mapOf("az" to true)
            setCustomInt("notNow", 2)
        }
        // A new instance reads the same preferences, so persistence is what is being tested.
        val next = SharedPreferencesSettings(context)
        assertTrue(next.isAgeVerified)
        assertEquals("bob", next.login)
        assertEquals(mapOf("az" to true), next.mainScreenSortState)
        assertEquals(2, next.getCustomInt("notNow"))
        // This value was never set, so it comes back as its default, true.
        assertTrue(next.needOfferFingerprintLogin)
        // A removed login reads back as "", not null.
        next.removeValue(Settings.LOGIN)
        assertEquals("", SharedPreferencesSettings(context).login)
    }

    @Test
    fun observeChangesEmitsOnlyTheNamedKeys() {
        val settings = SharedPreferencesSettings(context)
        val observer = settings.observeChanges(Settings.IS_SERVER_TIME_ENABLED).test()
        settings.isSoundEnabled = false
        settings.isServerTimeEnabled = true
        // Change notices reach the observer only after the main looper runs.
        ShadowLooper.idleMainLooper()
        // The isSoundEnabled change is filtered out because only the named key is observed.
        observer.assertValues(Settings.IS_SERVER_TIME_ENABLED)
        observer.dispose()
        // After dispose, further changes emit nothing.
        settings.isServerTimeEnabled = false
        ShadowLooper.idleMainLooper()
        observer.assertValueCount(1)
    }

    @Test
    fun onlyTheFirstLaunchIsFirst() {
        // Preferences start empty in each test, so this is the first launch and the second one
        // clears the flag.
        SharedPreferencesSettings(context).onAppLaunched()
        assertTrue(SharedPreferencesSettings(context).isFirstLaunch)
        SharedPreferencesSettings(context).onAppLaunched()
        assertFalse(SharedPreferencesSettings(context).isFirstLaunch)
    }
}
