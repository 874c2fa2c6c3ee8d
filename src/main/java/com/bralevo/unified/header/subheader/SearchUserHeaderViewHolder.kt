/*
 * Binds a header row that has a search button and switches between two layouts. The logged-out
 * layout holds a register label, a register button and a login button. The logged-in layout holds
 * the username, last login, balance and a chat icon. applyStyle walks the style's content map,
 * styles the matching views and records which of the three logged-out controls the style names.
 * setLoggedOutEnabled later shows only those, so styling must come first or all three stay hidden.
 * setUserState reads the user state from the middle layer on each call, while the deposit and
 * balance popup hooks do nothing here.
 */
package com.bralevo.unified.header.subheader

import android.view.View
import android.view.ViewParent
import android.widget.ImageView
import android.widget.TextView

import com.bralevo.middle.MiddleLayer
import com.bralevo.middle.model.config.lobby.style.Style
import com.bralevo.unified.R
import com.bralevo.unified.commons.localization.I18N
import com.bralevo.unified.utils.StyleHelper

class SearchUserHeaderViewHolder(
    headerView: View,
    searchImageClickListener: View.OnClickListener
) : HeaderViewHolder(headerView), UserStateView, ChatStateView {

    /**
     * These start false and only applyStyle sets them, when its content map holds the matching
     * key; nothing sets them back, so a later style without that key leaves the control eligible.
     */
    private var hasLoginButton: Boolean = false
    private var hasRegisterButton: Boolean = false
    private var hasRegisterLabel: Boolean = false

    val searchImageView: ImageView = headerView.findViewById(R.id.search_imageview)

    //Logged-out
    private val loggedOutLayout: View = headerView.findViewById(R.id.logged_out_layout)
    private val registerLabelTextView: TextView = headerView.findViewById(R.id.register_label_textview)
    private val registerTextView: TextView = headerView.findViewById(R.id.register_textview)
    private val loginTextView: TextView = headerView.findViewById(R.id.login_textview)

    //Logged-in
    private val loggedInLayout: View = headerView.findViewById(R.id.logged_in_layout)
    private val usernameTextView: TextView = headerView.findViewById(R.id.username_textview)
    private val userLastLoginView: TextView = headerView.findViewById(R.id.user_last_login)
    private val balanceTextView: TextView = headerView.findViewById(R.id.balance_textview)
    /**
     * Nullable because the layout may lack a separator; hideSeparator skips it then.
     */
    private val separatorView: View? = headerView.findViewById(R.id.separator_view)
    private val chatView: ChatImageView = headerView.findViewById(R.id.header_chat_view)

    /**
     * These texts are set once from localization and no method of this holder refreshes them.
     */
    init {
        registerLabelTextView.text = I18N.get("LOBBY_LOGIN_TEXT_JOIN_NOW_LABEL")
        registerTextView.text = I18N.get("LOBBY_BUTTON_REGISTRATION")
        loginTextView.text = I18N.get("LOBBY_BUTTON_LOGIN")

        searchImageView.setOnClickListener(searchImageClickListener)
    }

    /**
     * Each control shows only when both its style flag and the argument are true; after a style
     * naming REGISTER_BUTTON and LOGIN_BUTTON but not REGISTER_LABEL, passing true shows register
     * and login and hides the label, while passing false hides all three.
     */
    fun setLoggedOutEnabled(loggedOutEnabled: Boolean) {
        registerLabelTextView.visibility = if (hasRegisterLabel && loggedOutEnabled) View.VISIBLE else View.GONE
        registerTextView.visibility = if (hasRegisterButton && loggedOutEnabled) View.VISIBLE else View.GONE
        loginTextView.visibility = if (hasLoginButton && loggedOutEnabled) View.VISIBLE else View.GONE
    }

    override fun setUserState(viewParent: ViewParent, middleLayer: MiddleLayer) {
        val userService = middleLayer.userService
        val userState = userService.userState

        // Exactly one of the two layouts is visible, chosen by login state.
        loggedOutLayout.visibility = if (userState.isLoggedIn) View.GONE else View.VISIBLE
        loggedInLayout.visibility = if (userState.isLoggedIn) View.VISIBLE else View.GONE

        // The style comes from the base holder and can be null before one is applied; with no
        // style or no USERNAME entry the username counts as visible.
        val style = this.style
        //Logged-in
        val isUsernameVisible = style?.getContentStyle(HeaderViewHolder.USERNAME)?.isVisible ?: true

        usernameTextView.text = if (userState.isLoggedIn && isUsernameVisible) {
            I18N.getFormatted("LOBBY_SUBHEADER_USERNAME_TEMPLATE", userState.userName)
        } else {
            ""
        }
        // Balance ignores style visibility and is filled whenever the user is logged in.
        balanceTextView.text =
            if (userState.isLoggedIn) I18N.getFormatted("LOBBY_SUBHEADER_BALANCE_TEMPLATE", userState.totalBalance) else ""

        // When the username is hidden the last-login text is requested with isBiLine true; a null
        // result hides the last-login view entirely.
        val formattedLastLoginDate = getFormattedLastLoginDate(
            middleLayer,
            userService.lastUserLogin,
            isBiLine = !isUsernameVisible
        )
        if (formattedLastLoginDate == null) {
            userLastLoginView.visibility = View.GONE
        } else {
            userLastLoginView.visibility = View.VISIBLE
            userLastLoginView.text = formattedLastLoginDate
        }

        // Chat styling is reapplied on every user-state update.
        applyChatStyle(middleLayer, chatView, style)
    }
    override fun applyStyle(viewParent: ViewParent, style: Style) {
        super.applyStyle(viewParent, style)
        StyleHelper.applyViewStyle(headerView, style)

        // The cast is unchecked; keys that match no case and lack the separator prefix are
        // ignored.
        val styles : Map<String, Style> = style.content as Map<String, Style>
        for ((key, value) in styles) {
            when (key) {
                HeaderViewHolder.SEARCH_BUTTON -> StyleHelper.applyButtonStyle(searchImageView, value)
                HeaderViewHolder.REGISTER_LABEL -> {
                    hasRegisterLabel = true
                    StyleHelper.applyLabelStyle(registerLabelTextView, value)
                }
                HeaderViewHolder.REGISTER_BUTTON -> {
                    hasRegisterButton = true
                    StyleHelper.applyButtonStyle(registerTextView, value)
                }
                HeaderViewHolder.LOGIN_BUTTON -> {
                    hasLoginButton = true
                    StyleHelper.applyButtonStyle(loginTextView, value)
                }
                HeaderViewHolder.USERNAME -> StyleHelper.applyLabelStyle(usernameTextView, value)
                HeaderViewHolder.LAST_LOGIN -> StyleHelper.applyLabelStyle(userLastLoginView, value)
                HeaderViewHolder.BALANCE -> StyleHelper.applyLabelStyle(balanceTextView, value)
                HeaderViewHolder.CHAT_VIEW -> chatView.applyStyle(value)
                // Separator keys carry a suffix after the prefix. Throws if the layout has no
                // separator_view but the style includes a separator entry.
                else -> if (key.startsWith(HeaderViewHolder.SEPARATOR_ID)) StyleHelper.applyViewStyle(separatorView!!, value)
            }
        }
    }

    /**
     * INVISIBLE keeps the separator's space in the layout, so neighbouring views don't shift as
     * they would with GONE.
     */
    override fun hideSeparator() {
        separatorView?.visibility = View.INVISIBLE
    }

    override fun setChatButtonListener(listener: View.OnClickListener) {
        chatView.setOnClickListener(listener)
    }

    override fun setLoginButtonListener(listener: View.OnClickListener) {
        loginTextView.setOnClickListener(listener)
    }

    override fun setJoinNowButtonListener(listener: View.OnClickListener) {
        registerTextView.setOnClickListener(listener)
    }

    override fun updateUnreadMessagesCount(messagesCount: Int) {
        chatView.updateUnreadMessagesCount(messagesCount)
    }

    /**
     * This and the following overrides are empty, so deposit, balance display and balance popup
     * calls have no effect on this header.
     */
    override fun setInitialState() {
    }

    override fun setDepositButtonListener(listener: View.OnClickListener) {
    }

    override fun setShowBalancePopupListener(listener: View.OnClickListener) {
    }

    override fun setShowBalance(hideBalanceInLobby: Boolean) {
    }

    override fun hideBalancePopupButtons() {
    }

    override fun showBalancePopupButtons() {
    }

    override fun makeInvisibleBalancePopupButtons() {
    }

    override fun switchToCloseBalancePopupButton() {
    }

    override fun switchToShowBalancePopupButton() {
    }

    override fun hideDepositButton() {
    }

}
