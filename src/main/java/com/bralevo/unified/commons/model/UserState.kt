package com.bralevo.unified.commons.model

/**
 * What the screens show of the user: signed in or not, the name, and the balances formatted for
 * display (the total, and each balance type by its label).
 */
data class UserState(
        val isLoggedIn: Boolean,
        val isFunMode: Boolean,
        val userName: String,
        val userId: String?,
        val totalBalance: String,
        val splitBalances: Map<String, String>
)
