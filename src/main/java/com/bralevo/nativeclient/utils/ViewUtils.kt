package com.bralevo.nativeclient.utils

import android.view.View
import android.view.ViewGroup
import android.view.ViewStub

object ViewUtils {
    /**
     * Puts the view where the stub is, with the stub's id and layout params.
     */
    @JvmStatic
    fun replaceView(stub: ViewStub, view: View) {
        // The stub must still be in a parent; once it has been inflated or removed, the cast
        // fails.
        val parent = stub.parent as ViewGroup
        // The index is taken before the removal so the view lands where the stub was.
        val index = parent.indexOfChild(stub)
        // This skips the layout request; addView below requests one.
        parent.removeViewInLayout(stub)
        if (stub.inflatedId != View.NO_ID) view.id = stub.inflatedId
        parent.addView(view, index, stub.layoutParams)
    }
}
