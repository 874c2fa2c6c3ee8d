package com.bralevo.unified.commons.menu

/**
 * What tapping a menu item or a promotion does.
 */
enum class Action {
    /**
     * None is the entry for a tap with no action.
     */
    None,
    OpenGameCategory,
    OpenUrl,
    OpenUrlInBrowser,
    OpenExternalUrl,
    LaunchGame,
    OpenApp,
    Login,
    OpenLogin,
    OpenCashier,
    OpenChat,
    OpenFreshChatFaqArticles,
    OpenFreshChatFaqCategories,
    OpenPromotions,
    OpenGameTour,
    Share
}
