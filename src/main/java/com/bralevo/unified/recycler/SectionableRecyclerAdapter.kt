package com.bralevo.unified.recycler

import android.os.Bundle
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * A list made of sections one after another; each section makes and binds its own rows and says
 * how many grid spans they take. The view type of a row is its section's index.
 */
class SectionableRecyclerAdapter(savedInstanceState: Bundle?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val sections = ArrayList<Section>()

    fun addSection(section: Section) {
        section.adapter = this
        sections.add(section)
        notifyDataSetChanged()
    }

    fun clearSections() {
        sections.forEach { it.adapter = null }
        sections.clear()
        notifyDataSetChanged()
    }

    /** The spans the row at position takes. */
    fun getSpanSize(position: Int): Int = locate(position).let { (section, _) -> section.getSpanSize() }

    /**
     * Summed on each call, so a change in a section's count shows at the next layout.
     */
    override fun getItemCount(): Int = sections.sumOf { it.getItemCount() }

    /**
     * The section index serves as the view type so onCreateViewHolder can find the section; adding
     * or clearing sections changes these types, hence the full refresh.
     */
    override fun getItemViewType(position: Int): Int = sections.indexOf(locate(position).first)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            sections[viewType].onCreateViewHolder(parent)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val (section, index) = locate(position)
        section.onBindViewHolder(holder, index)
    }

    private fun locate(position: Int): Pair<Section, Int> {
        var index = position
        for (section in sections) {
            // Walks the sections in order: with sections of 3 and 2 rows, position 4 is row 1 of
            // the second. Empty sections are passed over.
            if (index < section.getItemCount()) return section to index
            index -= section.getItemCount()
        }
        // Reached for a position at or beyond getItemCount, and for every position when there are
        // no sections.
        throw IndexOutOfBoundsException("No row $position")
    }
}
