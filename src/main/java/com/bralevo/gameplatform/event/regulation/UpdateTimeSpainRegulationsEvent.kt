package com.bralevo.gameplatform.event.regulation

/**
 * Posted on the game's event bus: the Spain panel's session time, in ms.
 */
class UpdateTimeSpainRegulationsEvent(val time: Long)
