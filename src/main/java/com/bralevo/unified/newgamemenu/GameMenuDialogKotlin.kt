package com.bralevo.unified.newgamemenu

/**
 * The in-game menu dialog, on the platform fragment manager; DebugWindow.hide dismisses it by the
 * debug window's tag.
 */
@Suppress("DEPRECATION")
class GameMenuDialogKotlin : android.app.DialogFragment()
