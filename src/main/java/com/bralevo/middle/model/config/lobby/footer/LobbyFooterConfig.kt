package com.bralevo.middle.model.config.lobby.footer

/**
 * The lobby footer config.
 */
class LobbyFooterConfig
