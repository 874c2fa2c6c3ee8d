/*
 * Base for header view holders. Subclasses set up the header view and move it between its initial
 * and logged-in states. Shared helpers build the last-login text and show or style the chat view
 * from licensee configuration. applyStyle only stores the style, so overrides should call super to
 * keep `style` set. The companion keys name header content entries, and CHAT_VIEW is used here to
 * look up the chat's content style.
 */
package com.bralevo.unified.header.subheader

import android.view.View
import android.view.ViewParent

import com.bralevo.middle.MiddleLayer
import com.bralevo.middle.features.chat.ChatType
import com.bralevo.middle.model.config.lobby.style.Style
import com.bralevo.unified.commons.localization.I18N

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

abstract class HeaderViewHolder(val headerView: View) {

    companion object {
        internal val USERNAME = "label:username"
        internal val LAST_LOGIN = "label:last_login"
        internal val BALANCE = "button:balance"
        internal val LOGIN_BUTTON = "button:login_button"
        internal val REGISTER_LABEL = "label:register_label"
        internal val REGISTER_BUTTON = "button:register_button"
        internal val DEPOSIT_BUTTON = "button:deposit_button"
        internal val SHOW_POPUP_BUTTON = "show_popup"
        internal val SEARCH_BUTTON = "button:search_button"
        internal val SEPARATOR_ID = "separator:separator_"
        internal val COIN_ICON = "imageview:coin_icon"
        internal val SEARCH_FIELD = "textfield:field"
        internal val CHAT_VIEW = "chat_header_view:chat_view"
    }

    /**
     * Null until applyStyle has run.
     */
    protected var style: Style? = null

    abstract fun setInitialState()

    abstract fun setUserState(viewParent: ViewParent, middleLayer: MiddleLayer)

    open fun applyStyle(viewParent: ViewParent, style: Style) {
        this.style = style
    }

    abstract fun hideSeparator()

    /**
     * Returns null when the licensee disables last-login time, when the date is null or blank, or
     * when parsing fails. Otherwise it returns the localized label, a separator and the
     * reformatted date.
     */
    protected fun getFormattedLastLoginDate(
        middleLayer: MiddleLayer,
        lastLoginDate: String?,
        isBiLine: Boolean
    ): String? {
        val configs = middleLayer.repository.configs
        if (!configs.licenseeSettings.isLastLoginHeaderTimeEnabled) {
            return null
        }
        if (lastLoginDate.isNullOrBlank()) {
            return null
        }
        return try {
            val licenseeEnvironmentConfig = middleLayer.repository.licenseeEnvironmentConfig
            val regulationType = middleLayer.repository.regulationConfig.type

            val format = licenseeEnvironmentConfig.lastLoginResponseTimeFormat
            val timeZone = licenseeEnvironmentConfig.lastLoginResponseTimeZone

            // The text is parsed with the server's own format and time zone. The output formatter
            // below sets no zone, so it uses the device default, which turns the moment into local
            // time.
            val sdf = SimpleDateFormat(format, Locale.getDefault())
            sdf.timeZone = TimeZone.getTimeZone(timeZone)

            // A bad date string makes parse throw ParseException, and a bad pattern throws
            // IllegalArgumentException. The catch below handles both and returns null.
            val date = sdf.parse(lastLoginDate)
            if (date != null) {
                val dateFormat =
                    SimpleDateFormat(regulationType.dateTimeFormat, Locale.getDefault())
                // The layout is label, then a newline when isBiLine is true or a single space when
                // false, then the date in the regulation's dateTimeFormat.
                String.format(
                    "%s%s%s",
                    I18N.get("LOBBY_TEXT_LAST_LOGIN"),
                    if (isBiLine) "\n" else " ",
                    dateFormat.format(date)
                )
            } else {
                null
            }
        } catch (pe: Exception) {
            null
        }
    }

    protected fun applyChatStyle(
        middleLayer: MiddleLayer,
        chatView: ChatImageView,
        chatParent: Style?
    ) {
        // With chat type NONE the view is hidden and never styled. Otherwise it is shown and
        // styled from the parent's CHAT_VIEW content style, and a null parent passes a null style.
        if (middleLayer.repository.configs.licenseeSettings.chatType == ChatType.NONE) {
            chatView.visibility = View.GONE
        } else {
            chatView.visibility = View.VISIBLE
            chatView.applyStyle(chatParent?.getContentStyle(CHAT_VIEW))
        }
    }
}
