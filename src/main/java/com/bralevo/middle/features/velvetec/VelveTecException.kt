package com.bralevo.middle.features.velvetec

import com.bralevo.middle.userservice.pas.messages.VelvetecResponseMessage

/**
 * A failed geolocation check, with the errors PAS gave for the player (possibly none).
 */
class VelveTecException(val errors: List<VelvetecResponseMessage.UserError>) : Exception()
