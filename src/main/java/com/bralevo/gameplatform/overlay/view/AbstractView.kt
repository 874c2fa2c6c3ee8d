package com.bralevo.gameplatform.overlay.view

import android.content.Context
import android.view.View

/**
 * A part of a native game's overlay bound to its layout; the overlay passes the activity's
 * lifecycle on.
 */
abstract class AbstractView(val layout: View, val context: Context) {

    /**
     * The caller picks T, so a T that doesn't match the view fails with ClassCastException where
     * the result is used.
     */
    fun <T : View> findViewById(id: Int): T = layout.findViewById(id)

    /**
     * These hooks do nothing by default; subclasses override only the ones they need.
     */
    open fun onActivityStart() {}

    open fun onActivityStop() {}

    open fun onActivityConfigurationChanged() {}

    open fun onActivityDestroy() {}
}
