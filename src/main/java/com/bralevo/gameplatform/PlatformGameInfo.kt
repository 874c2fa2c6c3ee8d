package com.bralevo.gameplatform

/**
 * A native game as the platform loads it: its code and the name of its core class.
 */
class PlatformGameInfo(val gameCode: String, val coreClass: String)
