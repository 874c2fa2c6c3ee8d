package com.bralevo.unified

/**
 * A screen fragment that gets the first chance to handle the system back button.
 */
interface BackButtonSupportFragment {
    /**
     * True when the fragment consumed the press; false lets the activity handle it.
     */
    fun onSystemBackButtonPressed(): Boolean
}
