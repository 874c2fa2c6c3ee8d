package com.bralevo.unified.multiple

import com.bralevo.unified.commons.model.LobbyGameInfo
import com.bralevo.unified.multiple.MultipleGamesContract.Companion.LAYOUT_FIRST
import com.bralevo.unified.multiple.MultipleGamesContract.Companion.LAYOUT_SECOND
import com.bralevo.unified.multiple.MultipleGamesContract.Companion.LAYOUT_THIRD
import com.bralevo.unified.multiple.MultipleGamesContract.LayoutState

/**
 * The three game slots of the multi-game screen: which is big, which are the left and right small
 * ones, and each one's state. The pending game is the one the screen was opened for.
 */
class MultipleGamesModel(
    override val pendingGame: LobbyGameInfo,
    override var isRealMode: Boolean,
    override var isSkipBrokenGameCheck: Boolean,
    override val isSkipKRiseCheck: Boolean,
    override val isThirdGameEnabled: Boolean = true
) : MultipleGamesContract.Model {

    /**
     * One state per slot for the model's life; slots swap roles, and states stay with their slots.
     */
    override val layoutStates: Map<Int, LayoutState> =
        mapOf(LAYOUT_FIRST to LayoutState(), LAYOUT_SECOND to LayoutState(), LAYOUT_THIRD to LayoutState())

    /**
     * The three role fields hold the three slots, each exactly once; the presenter only swaps them
     * in pairs.
     */
    override var bigLayout: Int = LAYOUT_FIRST
    override var leftSmallLayout: Int = LAYOUT_SECOND
    override var rightSmallLayout: Int = LAYOUT_THIRD

    override val bigLayoutState: LayoutState get() = getLayoutState(bigLayout)
    override val leftSmallLayoutState: LayoutState get() = getLayoutState(leftSmallLayout)
    override val rightSmallLayoutState: LayoutState get() = getLayoutState(rightSmallLayout)

    /**
     * Every slot but the big one counts as small, open or not.
     */
    override fun isSmallLayout(layout: Int): Boolean = layout != bigLayout

    /**
     * getValue throws for a value that is not a slot.
     */
    override fun getLayoutState(layout: Int): LayoutState = layoutStates.getValue(layout)
}
