package com.bralevo.gameplatform.event.regulation

/**
 * Posted on the game's event bus: whether the Spain time-and-loss panel shows.
 */
class SpainPanelVisibilityEvent(val isVisible: Boolean)
