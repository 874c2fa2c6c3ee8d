package com.bralevo.middle.model.config

/**
 * Settings of the lobby shown inside games.
 */
class InGameLobbyConfig
