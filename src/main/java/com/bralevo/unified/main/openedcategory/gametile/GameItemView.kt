package com.bralevo.unified.main.openedcategory.gametile

import android.content.Context
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView
import com.bralevo.middle.model.config.lobby.style.Style
import com.bralevo.unified.commons.localization.I18N
import com.bralevo.unified.commons.model.LobbyGameInfo
import com.bralevo.unified.utils.StyleHelper

/**
 * A game tile: the game's name, styled by the tile style.
 */
class GameItemView(context: Context, private val style: Style?) : AppCompatTextView(context), IGameItemView {

    /**
     * Null until the first bind; each bind replaces it, so a reused tile reports its current game.
     */
    override var gameInfo: LobbyGameInfo? = null
        private set

    init {
        gravity = Gravity.CENTER
        // Applied once at creation; a null style is passed on to StyleHelper as it is.
        StyleHelper.applyLabelStyle(this, style)
    }

    fun bind(gameInfo: LobbyGameInfo) {
        this.gameInfo = gameInfo
        // The game's name is used as the localisation key.
        text = I18N.get(gameInfo.name)
    }
}
