package com.bralevo.middle.userservice.external

/**
 * The PAS login was refused because the player is self-excluded through GamStop; the message is
 * the one PAS gave for it.
 */
class GamStopSelfExcludedException(message: String?) : Exception(message)
