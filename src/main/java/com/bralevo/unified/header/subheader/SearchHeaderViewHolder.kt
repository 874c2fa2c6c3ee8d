package com.bralevo.unified.header.subheader

import android.view.KeyEvent
import android.view.View
import android.view.ViewParent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView

import com.google.android.material.appbar.AppBarLayout
import com.bralevo.middle.MiddleLayer
import com.bralevo.middle.model.config.lobby.style.Style
import com.bralevo.unified.R
import com.bralevo.unified.main.OnSearchListener
import com.bralevo.unified.utils.StyleHelper

/**
 * Header that holds a search field and passes the typed text to the listener when the keyboard's
 * search action is pressed.
 */
class SearchHeaderViewHolder(headerView: View, searchListener: OnSearchListener) : HeaderViewHolder(headerView) {

    internal var searchView: EditText? = null

    init {

        // The layout may lack the search field; every use below checks for null first.
        searchView = headerView.findViewById(R.id.searchView)
        if (searchView != null) searchView!!.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
                // Only the search action is consumed; any other action returns false so the
                // default editor handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchListener.onSearch(searchView?.text.toString())
                    return true
                }
                return false
            }
        })
    }

    override fun applyStyle(viewParent: ViewParent, style: Style) {
        super.applyStyle(viewParent, style)

        StyleHelper.applyBackground(headerView, style)
        // Local copy lets Kotlin smart-cast the nullable property inside the check.
        val searchView = this.searchView
        if (searchView != null) {
            StyleHelper.applyTextFieldStyle(searchView, style.getContentStyle(HeaderViewHolder.SEARCH_FIELD))
        }

        // The app bar is collapsed each time the style is applied, so the search header starts
        // folded.
        if (viewParent is AppBarLayout) {
            viewParent.setExpanded(false)
        }
    }

    override fun setInitialState() {

    }

    override fun hideSeparator() {

    }

    override fun setUserState(viewParent: ViewParent, middleLayer: MiddleLayer) {

    }
}
