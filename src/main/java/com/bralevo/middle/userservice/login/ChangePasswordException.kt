package com.bralevo.middle.userservice.login

/**
 * The login was refused until the player changes the password; the message says why.
 */
class ChangePasswordException(message: String?) : Exception(message)
