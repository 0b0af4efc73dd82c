/*
 * Shows chat-record search results in a RecyclerView, binding each row's title, preview, time and
 * avatar bitmap, and passing the tapped row to onRowClick. Callers hand over a full list through
 * submitRows, which replaces the old rows and redraws them all.
 */
package com.rennetro.app.ui.info

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.rennetro.app.databinding.ItemSearchChatRecordBinding

class SearchChatRecordAdapter(
    private val onRowClick: (SearchChatRecordRow) -> Unit
) : RecyclerView.Adapter<SearchChatRecordAdapter.SearchChatRecordViewHolder>() {

    private val items = ArrayList<SearchChatRecordRow>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SearchChatRecordViewHolder {
        val binding = ItemSearchChatRecordBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return SearchChatRecordViewHolder(binding, onRowClick)
    }

    override fun onBindViewHolder(holder: SearchChatRecordViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    /**
     * Copies the given rows into items, so later changes to the caller's list are not shown until
     * submitRows runs again.
     */
    fun submitRows(rows: List<SearchChatRecordRow>) {
        this.items.clear()
        this.items.addAll(rows)
        // Rebinds every visible row, with no per-item animation.
        notifyDataSetChanged()
    }

    class SearchChatRecordViewHolder(
        private val binding: ItemSearchChatRecordBinding,
        private val onRowClick: (SearchChatRecordRow) -> Unit
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: SearchChatRecordRow) {
            binding.tvTitle.text = item.title
            binding.tvPreview.text = item.previewText
            binding.tvTime.text = item.timeText
            binding.avatarImage.setImageBitmap(item.avatarBitmap)
            // Set on every bind because holders are reused, so a tap reports the row now shown.
            binding.root.setOnClickListener { onRowClick(item) }
        }
    }
}
