package com.bralevo.unified.header

/**
 * The presenter of a screen with the lobby header; the fragment forwards its lifecycle to it.
 * The header's back button closes the screen unless a subclass handles it.
 */
open class HeaderPresenter<V, N>(@JvmField val view: V, @JvmField val navigator: N?) {

    open fun onStart() {}

    open fun onResume() {}

    open fun onPause() {}

    open fun onStop() {}

    /**
     * Closes only when the view is a HeaderFragment. With any other view, the back button does
     * nothing.
     */
    open fun backButtonClicked() {
        (view as? HeaderFragment<*, *>)?.closeScreen()
    }
}
