package com.bralevo.unified.commons.utils

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * Keeps the fragments attached to an activity, in the order they were attached; register it on
 * the activity's fragment manager, recursively to include child fragments.
 */
class SupportFragmentManagerHelper : FragmentManager.FragmentLifecycleCallbacks() {
    /**
     * Detaching only removes, so attach order holds; a fragment attached again goes to the end.
     */
    private val fragments = ArrayList<Fragment>()

    override fun onFragmentAttached(fm: FragmentManager, f: Fragment, context: android.content.Context) {
        fragments.add(f)
    }

    override fun onFragmentDetached(fm: FragmentManager, f: Fragment) {
        // Fragment equality is identity, so only this instance is removed.
        fragments.remove(f)
    }

    /**
     * The attached fragments held by the given manager, oldest first.
     */
    fun getAllFragmentsByManager(fragmentManager: FragmentManager): List<Fragment> =
            fragments.filter { it.parentFragmentManager === fragmentManager }

    /**
     * The attached fragments of the given type, at any depth, oldest first.
     */
    fun <T : Fragment> getAllFragmentsByType(type: Class<T>): List<T> = fragments.filterIsInstance(type)
}
