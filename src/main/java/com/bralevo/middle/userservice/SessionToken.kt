package com.bralevo.middle.userservice

/**
 * The session token a UMS login reply gives.
 */
class SessionToken(val token: String)
