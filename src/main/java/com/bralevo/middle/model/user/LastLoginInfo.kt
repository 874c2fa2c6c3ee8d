package com.bralevo.middle.model.user

/**
 * The player's previous login time, as the gateway's login reply gives it.
 */
class LastLoginInfo(val lastLoginDate: String?)
