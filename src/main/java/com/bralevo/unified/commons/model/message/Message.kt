package com.bralevo.unified.commons.model.message

/**
 * A message the gateway holds for the player until the lobby shows it.
 */
interface Message
