package com.bralevo.unified.main

import androidx.recyclerview.widget.GridLayoutManager
import com.bralevo.unified.recycler.SectionableRecyclerAdapter

/**
 * Gives each row the spans its section asks for, at most the grid's whole row.
 */
class MainScreenSpanSizeLookup(private val adapter: SectionableRecyclerAdapter, private val layout: GridLayoutManager) :
        GridLayoutManager.SpanSizeLookup() {
    /**
     * Capped at spanCount: a section asking for 4 spans in a 3-span grid gets 3, since
     * GridLayoutManager throws for wider items.
     */
    override fun getSpanSize(position: Int): Int = minOf(adapter.getSpanSize(position), layout.spanCount)
}
