package com.bralevo.unified.login

import android.os.Bundle
import androidx.fragment.app.Fragment
import com.bralevo.middle.data.Repository
import com.bralevo.middle.geturls.GetUrls
import com.bralevo.unified.commons.model.GameInfo
import com.bralevo.unified.login.nativelogin.LoginFragment
import com.bralevo.unified.login.weblogin.WebLoginFragment

/**
 * Makes the login screen and the action that follows a login.
 */
object LoginFragmentFactory {

    /** The brand's login page with web login on, else the app's own login screen; after the login the action runs. */
    @JvmStatic
    fun newInstance(repository: Repository, getUrls: GetUrls, afterLoginAction: AfterLoginAction?, extras: Bundle?): Fragment =
            if (repository.featureConfig.isWebLoginEnabled) WebLoginFragment.newInstance(afterLoginAction ?: None, extras)
            else LoginFragment.newInstance(afterLoginAction ?: None)

    /** The game to play, else the page to open, else nothing. */
    @JvmStatic
    fun buildAfterLoginAction(url: String?, gameInfo: GameInfo?, gameId: String?, title: String?, extras: Bundle?): AfterLoginAction {
        // The GameInfo's id wins over gameId; title and extras play no part.
        val id = gameInfo?.id ?: gameId
        return when {
            // A game beats a URL when both are given.
            id != null -> RunGameAfterLogin(id)
            url != null -> OpenUrlAfterLogin(url)
            else -> None
        }
    }
}
