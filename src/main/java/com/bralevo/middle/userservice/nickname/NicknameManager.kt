package com.bralevo.middle.userservice.nickname

/**
 * The player's nickname, for brands that show one.
 */
interface NicknameManager
