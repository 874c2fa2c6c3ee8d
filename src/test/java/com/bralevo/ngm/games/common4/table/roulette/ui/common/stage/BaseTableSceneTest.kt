package com.bralevo.ngm.games.common4.table.roulette.ui.common.stage

import android.os.Looper
import com.bralevo.ngm.games.common4.core.context.GameContext
import com.bralevo.ngm.games.common4.core.platform.PlatformMessenger
import com.bralevo.ngm.games.common4.core.platform.events.StopAutoPlayEvent
import com.bralevo.ngm.games.common4.table.roulette.project.RouletteCore
import com.bralevo.ngm.games.common4.table.roulette.project.RouletteGame
import com.bralevo.ngm.games.common4.table.roulette.ui.common.controller.BottomPanelController
import com.bralevo.ngm.games.common4.table.roulette.ui.stage.RouletteScene
import com.bralevo.ngm.games.common4.table.roulette.ui.widget.bottompanel.MessagePanel.Message
import com.bralevo.ngm.uicore.project.Events
import com.bralevo.ngm.uicore.project.Scenes
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BaseTableSceneTest {

    private lateinit var core: RouletteCore
    private lateinit var scene: RouletteScene
    private val cp get() = GameContext.cp() as PlatformMessenger
    private val panel get() = (scene as BaseTableScene<*, *>).bpController as BottomPanelController

    /** Starts the roulette as the native-game platform would: its core loaded by name, the app's class loader standing in for the module's. */
    private fun start(balance: Long, bet: Long, vararg cheats: String) {
        // Loaded by name through the test's class loader with initialization, as the platform
        // loads a module's core.
        core = Class.forName("com.bralevo.ngm.games.common4.table.roulette.project.RouletteCore", true, javaClass.classLoader)
            .getDeclaredConstructor().newInstance() as RouletteCore
        core.start(balance)
        scene = Scenes.getInstance(RouletteScene::class.java)
        // Every round bets on 17.
        RouletteGame.engine().placeBet(17, bet)
        (scene as BaseTableScene<*, *>).createCheatSection().apply(cheats.toList())
    }

    /**
     * Rounds, autoplay spins included, run as main-looper tasks. Idling finishes every queued
     * round.
     */
    private fun finishRounds() = shadowOf(Looper.getMainLooper()).idle()

    @After
    fun tearDown() = core.destroy()

    @Test
    fun roundsWithAWinAndALoss() {
        // Spins land on 17 and then 5. A 10 bet on 17 wins 36 × 10 = 360, so 1000 − 10 + 360 =
        // 1350. The loss then gives 1350 − 10 = 1340.
        start(1000, 10, "17", "5")
        assertTrue((scene as BaseTableScene<*, *>).deal())
        // The UI stays blocked and the platform busy until the round finishes.
        assertTrue(GameContext.isUIBlocked())
        assertTrue(cp.isBusy)
        finishRounds()
        assertFalse(GameContext.isUIBlocked())
        assertFalse(cp.isBusy)
        assertEquals(360, panel.win)
        assertEquals(1350, panel.balance)

        assertTrue((scene as BaseTableScene<*, *>).deal())
        finishRounds()
        assertEquals(0, panel.win)
        assertEquals(1340, panel.balance)
    }

    @Test
    fun autoplayStoppedByTheUser() {
        start(1000, 10, "5", "5", "5")
        scene.startAutoplay(3)
        assertTrue(cp.isAutoplay)
        // Stopping during the first spin lets that spin complete and starts no more. One loss
        // gives 1000 − 10 = 990.
        Events.fire(StopAutoPlayEvent())
        assertEquals(Message.COMPLETING_LAST_SPIN, panel.message)
        finishRounds()
        assertEquals(990, panel.balance)
        assertFalse(cp.isAutoplay)
        assertTrue(cp.isMenuEnabled)
    }

    @Test
    fun autoplayStoppedWhenTheBalanceNoLongerCoversTheBet() {
        // Two losses take 250 to 150 and then 50. Since 50 < 100 no further bet fits, so autoplay
        // stops after 2 of its 5 spins.
        start(250, 100, "5", "5", "5")
        scene.startAutoplay(5)
        finishRounds()
        assertEquals(50, panel.balance)
        assertEquals(Message.AUTOPLAY_STOPPED, panel.message)
        assertFalse(cp.isAutoplay)
        assertTrue(cp.isMenuEnabled)
    }
}
