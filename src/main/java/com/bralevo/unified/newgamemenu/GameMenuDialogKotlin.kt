package com.bralevo.unified.newgamemenu

/**
 * The in-game menu dialog, on the platform fragment manager.
 */
@Suppress("DEPRECATION")
class GameMenuDialogKotlin : android.app.DialogFragment()
