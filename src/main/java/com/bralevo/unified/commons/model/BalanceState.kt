package com.bralevo.unified.commons.model

/**
 * The player's game balance in cents, with its currency.
 */
data class BalanceState(val balance: Long, val currencyCode: String)
