package com.bralevo.gameplatform.overlay.view.game

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.bralevo.gameplatform.R

/**
 * The regulation logo button of a native game's bar.
 */
class RegulationButton(context: Context) : IRegulationButton {
    override val view: View = ImageView(context).apply { setImageResource(R.drawable.default_icon) }

    /**
     * The state lives in the view, so it is read from and written to the view directly.
     */
    override var isEnabled: Boolean
        get() = view.isEnabled
        set(value) {
            view.isEnabled = value
        }

    override fun setVisible(visible: Boolean) {
        // GONE rather than INVISIBLE, so a hidden button gives its space in the bar to the other
        // items.
        view.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
