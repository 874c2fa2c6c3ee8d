package com.bralevo.unified.commons.dialogs

import android.os.Bundle

/**
 * An activity told which button of which dialog was pressed.
 */
interface AlertButtonListener {
    /**
     * extras are the ones the dialog was given, and null when none were.
     */
    fun onAlertButtonClicked(requestId: Int, buttonType: Int, extras: Bundle?)
}
