package com.bralevo.middle.userservice.nickname

import com.bralevo.middle.network.Network

/**
 * The nickname service of the gateway connection.
 */
class NicknameManagerImpl(private val network: Network) : NicknameManager
