package com.bralevo.unified.common

/**
 * A host whose back button can be locked while a screen must not be left.
 */
interface LockBackButtonInterface {
    /**
     * True locks the back button and false releases it.
     */
    fun lockBackButton(backButtonLocked: Boolean)
}
