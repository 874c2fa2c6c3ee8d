package com.bralevo.middle.model.config.lobby.style

/**
 * Pairs of ids, as the config lists them: [[configId, jackpotId], ...].
 */
class JackpotsMapping(val mapping: Array<Array<String>>)
