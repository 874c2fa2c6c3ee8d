package com.bralevo.gameplatform.overlay.view.game

import android.view.View

/**
 * The regulation button the lobby puts in a native game's bar.
 */
interface IRegulationButton {
    /**
     * The view the bar adds to its container.
     */
    val view: View
    var isEnabled: Boolean
    fun setVisible(visible: Boolean)
}
