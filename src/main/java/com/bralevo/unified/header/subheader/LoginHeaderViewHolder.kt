package com.bralevo.unified.header.subheader

import android.view.View
import android.view.ViewParent
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton

import com.google.android.material.appbar.AppBarLayout
import com.bralevo.middle.MiddleLayer
import com.bralevo.middle.model.config.lobby.style.Style
import com.bralevo.unified.LobbyApplication
import com.bralevo.unified.R
import com.bralevo.unified.commons.localization.I18N
import com.bralevo.unified.utils.StyleHelper

/**
 * Header shown above the lobby that swaps between logged-in controls (name, balance, deposit) and
 * logged-out controls (login, join now), and carries a chat button with an unread count.
 */
class LoginHeaderViewHolder(headerView: View) : HeaderViewHolder(headerView),
        UserStateView, ChatStateView {
    private val userNameView: TextView = headerView.findViewById(R.id.username)
    private val userLastLoginView: TextView = headerView.findViewById(R.id.user_last_login)
    private val loggedInLayout: LinearLayout = headerView.findViewById(R.id.logged_in_layout)
    private val balance: AppCompatButton = headerView.findViewById(R.id.balance)
    private val loginButton: AppCompatButton = headerView.findViewById<AppCompatButton>(R.id.login_btn)
    private val depositButton: AppCompatButton = headerView.findViewById<AppCompatButton>(R.id.deposit_btn)
    private val joinNowButton: AppCompatButton = headerView.findViewById(R.id.join_now_btn)
    private val separator: View = headerView.findViewById(R.id.separator)
    private val loggedInControls: LinearLayout = headerView.findViewById(R.id.logged_in_controls)
    private val loggedOutControls: LinearLayout = headerView.findViewById(R.id.logged_out_controls)
    private val coinIcon: ImageView = headerView.findViewById(R.id.coinIcon)
    private val chatView: ChatImageView = headerView.findViewById(R.id.header_chat_view)

    private val context = headerView.context
    private val middleLayer: MiddleLayer

    init {
        depositButton.text = I18N.get("LOBBY_BUTTON_DEPOSIT")
        loginButton.text = I18N.get("LOBBY_BUTTON_LOGIN")
        joinNowButton.text = I18N.get("LOBBY_BUTTON_REGISTRATION")

        // Requires the application context to be a LobbyApplication; any other application class
        // makes this cast throw while the holder is being built.
        middleLayer = (context.applicationContext as LobbyApplication).middleLayer
    }

    override fun setUserState(viewParent: ViewParent, middleLayer: MiddleLayer) {
        val userService = middleLayer.userService
        val userState = userService.userState
        val usernameStyle = style?.getContentStyle(HeaderViewHolder.USERNAME)
        // Username is shown unless the style explicitly hides it
        val isUsernameVisible = (usernameStyle?.isVisible
                ?: true)
        userNameView.visibility = if (userState.isLoggedIn && isUsernameVisible) View.VISIBLE else View.GONE
        userNameView.text = if (userState.isLoggedIn) userState.userName else ""
        // The last-login label is shown only when a formatted date comes back; a null result hides
        // it, so a stale date never stays on screen.
        getFormattedLastLoginDate(middleLayer, userService.lastUserLogin, !isUsernameVisible)?.let {
            userLastLoginView.visibility = View.VISIBLE
            userLastLoginView.text = it
        } ?: run {
            userLastLoginView.visibility = View.GONE
        }
        // Every field is rewritten on each call, including the logged-out case, so the holder can
        // be reused across login and logout without leftover values.
        loggedInLayout.visibility = if (userState.isLoggedIn) View.VISIBLE else View.GONE
        balance.text = if (userState.isLoggedIn) userState.totalBalance else ""
        loggedInControls.visibility = if (userState.isLoggedIn) View.VISIBLE else View.GONE
        loggedOutControls.visibility = if (userState.isLoggedIn) View.GONE else View.VISIBLE

        // Expanding the app bar on login makes sure the balance and name are on screen right after
        // the user signs in.
        if (userState.isLoggedIn && viewParent is AppBarLayout) {
            viewParent.setExpanded(true)
        }
    }


    override fun applyStyle(viewParent: ViewParent, style: Style) {
        super.applyStyle(viewParent, style)

        StyleHelper.applyViewStyle(headerView, style.getContentStyle("view:container"))
        StyleHelper.applyLabelStyle(userNameView, style.getContentStyle(HeaderViewHolder.USERNAME))
        StyleHelper.applyLabelStyle(userLastLoginView, style.getContentStyle(HeaderViewHolder.LAST_LOGIN))
        StyleHelper.applyButtonStyle(balance, style.getContentStyle(HeaderViewHolder.BALANCE), true)
        StyleHelper.applyButtonStyle(loginButton, style.getContentStyle(HeaderViewHolder.LOGIN_BUTTON), true)
        StyleHelper.applyButtonStyle(joinNowButton, style.getContentStyle(HeaderViewHolder.REGISTER_BUTTON), true)
        StyleHelper.applyButtonStyle(depositButton, style.getContentStyle(HeaderViewHolder.DEPOSIT_BUTTON), true)
        StyleHelper.applyViewStyle(separator, style.getContentStyle("separator:separator_"))
        StyleHelper.applyImageStyle(coinIcon, style.getContentStyle(HeaderViewHolder.COIN_ICON))
        // Uses the middle layer taken from the application in init, not one passed to
        // setUserState.
        applyChatStyle(middleLayer, chatView, style)
    }

    override fun hideSeparator() {
        separator.visibility = View.GONE
    }

    override fun setInitialState() {
    }

    override fun hideBalancePopupButtons() {
    }

    override fun setShowBalancePopupListener(listener: View.OnClickListener) {
        balance.setOnClickListener(listener)
    }

    /**
     * The two views are exclusive: when the balance is hidden the coin icon takes its place, and
     * the other way round.
     */
    override fun setShowBalance(hideBalanceInLobby: Boolean) {
        balance.visibility = if (hideBalanceInLobby) View.GONE else View.VISIBLE
        coinIcon.visibility = if (hideBalanceInLobby) View.VISIBLE else View.GONE
    }

    /**
     * INVISIBLE rather than GONE keeps the space of both views, so the rest of the row does not
     * move.
     */
    override fun hideDepositButton() {
        depositButton.visibility = View.INVISIBLE;
        balance.visibility = View.INVISIBLE
    }

    override fun makeInvisibleBalancePopupButtons() {
    }

    override fun showBalancePopupButtons() {
    }

    override fun switchToShowBalancePopupButton() {
    }

    override fun switchToCloseBalancePopupButton() {
    }

    override fun setChatButtonListener(listener: View.OnClickListener) {
        chatView.setOnClickListener(listener)
    }

    override fun setLoginButtonListener(listener: View.OnClickListener) {
        loginButton.setOnClickListener(listener)
    }

    override fun setJoinNowButtonListener(listener: View.OnClickListener) {
        joinNowButton.setOnClickListener(listener)
    }

    override fun setDepositButtonListener(listener: View.OnClickListener) {
        depositButton.setOnClickListener(listener)
    }

    override fun updateUnreadMessagesCount(messagesCount: Int) {
        chatView.updateUnreadMessagesCount(messagesCount)
    }

}
