package com.bralevo.middle.model.config

/**
 * Rules for removing downloaded games.
 */
class GamesAutoremovalConfig
