/*
 * Lists chat session previews by title, highlights the row whose chatId equals the selected id,
 * and reports taps through onRowClick. Callers replace the rows and the selection together through
 * submitRows, which rebinds every row.
 */
package com.rennetro.app.ui.info

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.rennetro.app.R
import com.rennetro.app.databinding.ItemModelChatHistoryBinding

class ModelChatHistoryAdapter(
    private val onRowClick: (ModelChatSessionPreview) -> Unit
) : RecyclerView.Adapter<ModelChatHistoryAdapter.HistoryViewHolder>() {

    private val items = mutableListOf<ModelChatSessionPreview>()
    /**
     * While this is empty, no row is highlighted unless a preview's chatId is also empty.
     */
    private var selectedChatId: String = ""

    /**
     * The rows are copied into the adapter's own list, so later changes to the caller's list do
     * not show until the next submit.
     */
    fun submitRows(rows: List<ModelChatSessionPreview>, selectedChatId: String) {
        items.clear()
        items.addAll(rows)
        this.selectedChatId = selectedChatId
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val binding = ItemModelChatHistoryBinding.inflate(inflater, parent, false)
        return HistoryViewHolder(binding, onRowClick)
    }

    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        holder.bind(items[position], items[position].chatId == selectedChatId)
    }

    override fun getItemCount(): Int = items.size

    class HistoryViewHolder(
        private val binding: ItemModelChatHistoryBinding,
        private val onRowClick: (ModelChatSessionPreview) -> Unit
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: ModelChatSessionPreview, selected: Boolean) {
            binding.tvTitle.text = item.title
            binding.root.setCardBackgroundColor(
                ContextCompat.getColor(
                    binding.root.context,
                    if (selected) R.color.bg_page else android.R.color.transparent
                )
            )
            // Unselected rows are dimmed only slightly, to 0.98 alpha.
            binding.root.alpha = if (selected) 1f else 0.98f
            // The listener is set again on each bind, so a recycled view reports the item it
            // currently shows.
            binding.root.setOnClickListener { onRowClick(item) }
        }
    }
}
