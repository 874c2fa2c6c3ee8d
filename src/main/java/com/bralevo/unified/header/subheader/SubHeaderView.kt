package com.bralevo.unified.header.subheader

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.ViewParent
import android.widget.FrameLayout
import com.google.android.material.appbar.AppBarLayout
import com.bralevo.middle.MiddleLayer
import com.bralevo.middle.model.config.lobby.style.Style
import com.bralevo.unified.R
import com.bralevo.unified.main.OnSearchListener

/**
 * The header row under the top header: it builds the lobby login row, the search row or the
 * search-and-user row, and hands styles and the user's state on to it.
 */
class SubHeaderView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    var viewHolder: HeaderViewHolder? = null
        private set

    fun build(type: String, searchListener: OnSearchListener, searchClickListener: OnClickListener): HeaderViewHolder {
        // Replaces any earlier row, so build can run again with another type.
        removeAllViews()
        // An unknown type falls back to the login row.
        val layout = when (type) {
            TYPE_SEARCH -> R.layout.header_row_search
            TYPE_SEARCH_USER -> R.layout.header_row_search_user
            else -> R.layout.header_row_login
        }
        // Inflated against this view so the row keeps its layout params, then attached by the
        // addView below.
        val row = LayoutInflater.from(context).inflate(layout, this, false)
        addView(row)
        val holder = when (type) {
            TYPE_SEARCH -> SearchHeaderViewHolder(row, searchListener)
            TYPE_SEARCH_USER -> SearchUserHeaderViewHolder(row, searchClickListener)
            else -> LoginHeaderViewHolder(row)
        }
        viewHolder = holder
        return holder
    }

    fun applyStyle(style: Style) {
        viewHolder?.applyStyle(headerParent(), style)
        (viewHolder as? SearchUserHeaderViewHolder)?.setLoggedOutEnabled(true)
    }

    fun setUserState(middleLayer: MiddleLayer) {
        viewHolder?.setUserState(headerParent(), middleLayer)
    }

    fun hideSearchButton() {
        (viewHolder as? SearchUserHeaderViewHolder)?.searchImageView?.visibility = GONE
    }

    /** The app bar the header scrolls in, else the direct parent. */
    private fun headerParent(): ViewParent {
        var p: ViewParent? = parent
        while (p != null && p !is AppBarLayout) p = p.parent
        // With no AppBarLayout ancestor, this is the direct parent. With no parent at all, it is
        // this view itself.
        return p ?: parent ?: this
    }

    companion object {
        const val TYPE_LOGIN = "login_header"
        const val TYPE_SEARCH = "search_header"
        const val TYPE_SEARCH_USER = "search_user_header"

        /** The common style of each row is named "sub_header:" and the row's type. */
        const val STYLE_PREFIX = "sub_header:"
    }
}
