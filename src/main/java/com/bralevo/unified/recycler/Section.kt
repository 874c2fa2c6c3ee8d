package com.bralevo.unified.recycler

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Rows of a SectionableRecyclerAdapter, all of one kind; by default each takes a whole grid row.
 */
abstract class Section {
    /**
     * Set by addSection and cleared by clearSections. While it is null, notifyDataSetChanged does
     * nothing.
     */
    internal var adapter: SectionableRecyclerAdapter? = null
    private var spanSize = FULL_ROW

    abstract fun getItemCount(): Int

    abstract fun onCreateViewHolder(parent: ViewGroup): RecyclerView.ViewHolder

    abstract fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int)

    fun setSpanSize(spanSize: Int) {
        this.spanSize = spanSize
    }

    fun getSpanSize(): Int = spanSize

    protected fun notifyDataSetChanged() {
        // Refreshes the whole adapter, every section's rows, not only this section's.
        adapter?.notifyDataSetChanged()
    }

    companion object {
        /** Taken as the layout's whole span count. */
        const val FULL_ROW = Int.MAX_VALUE
    }
}
