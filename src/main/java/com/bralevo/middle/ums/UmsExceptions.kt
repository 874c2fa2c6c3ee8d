package com.bralevo.middle.ums

/**
 * There is no connection to the gateway.
 */
class UmsNoConnectionException : Exception("No connection to the gateway")

/**
 * The call needs a logged-in player.
 */
class UmsNotAuthorizedException : Exception("The player is not logged in")
