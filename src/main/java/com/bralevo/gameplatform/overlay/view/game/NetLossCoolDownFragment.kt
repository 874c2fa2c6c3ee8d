package com.bralevo.gameplatform.overlay.view.game

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

/**
 * The net-loss cool-down panel over a native game, in the bar's regulations container.
 */
class NetLossCoolDownFragment : Fragment() {
    /**
     * The panel is an empty FrameLayout for the container that showNetLossCoolDownPanel replaces
     * into.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            FrameLayout(inflater.context)

    companion object {
        // showNetLossCoolDownPanel uses this tag, so a later call replaces the panel rather than
        // stacking a second one.
        const val TAG = "NetLossCoolDownFragment"
    }
}
