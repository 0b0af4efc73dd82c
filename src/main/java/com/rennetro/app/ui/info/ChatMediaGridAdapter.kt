/*
 * Binds chat media items to a picker grid and draws each cell's selected state from an id set kept
 * beside the list. submitList and updateSelection both replace state and redraw every cell. A tap
 * only reports the item through onToggle, so the owner must push a new selection back for the cell
 * to change.
 */
package com.rennetro.app.ui.info

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.rennetro.app.R
import com.rennetro.app.databinding.ItemChatMediaPickerBinding
import java.util.LinkedHashSet

internal class ChatMediaGridAdapter(
    private val onToggle: (ChatMediaItem) -> Unit,
    private val thumbnailLoader: ChatMediaThumbnailLoader
) : RecyclerView.Adapter<ChatMediaGridAdapter.MediaViewHolder>() {

    private var items: List<ChatMediaItem> = emptyList()
    private var selectedIds: Set<Long> = emptySet()

    fun submitList(newItems: List<ChatMediaItem>, newSelectedIds: Set<Long>) {
        items = newItems
        // Copies the given ids, so later changes to the caller's set don't show up until the next
        // submit or update.
        selectedIds = LinkedHashSet(newSelectedIds)
        notifyDataSetChanged()
    }

    fun updateSelection(newSelectedIds: Set<Long>) {
        selectedIds = LinkedHashSet(newSelectedIds)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MediaViewHolder {
        val binding = ItemChatMediaPickerBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return MediaViewHolder(binding)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: MediaViewHolder, position: Int) {
        // An item counts as selected when its id is in the set; with ids {5, 9}, only items 5 and
        // 9 get the overlay and the selected badge.
        holder.bind(items[position], items[position].id in selectedIds, onToggle, thumbnailLoader)
    }

    class MediaViewHolder(
        private val binding: ItemChatMediaPickerBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(
            item: ChatMediaItem,
            selected: Boolean,
            onToggle: (ChatMediaItem) -> Unit,
            thumbnailLoader: ChatMediaThumbnailLoader
        ) {
            binding.selectionOverlay.visibility = if (selected) View.VISIBLE else View.GONE
            binding.selectionBadge.setImageResource(
                if (selected) R.drawable.ic_chat_media_picker_selected else R.drawable.ic_chat_media_picker_unselected
            )
            binding.videoBadge.visibility = if (item.isVideo) View.VISIBLE else View.GONE
            binding.tvVideoDuration.visibility = if (item.isVideo) View.VISIBLE else View.GONE
            // The text is set for every item, even when it is hidden for non-video items.
            binding.tvVideoDuration.text = item.durationMs.toDurationText()
            // Clears the recycled view's old image first, so it doesn't show the previous item
            // while the loader fills it.
            binding.thumbnail.setImageDrawable(null)
            thumbnailLoader.load(binding.thumbnail, item.contentUri)
            binding.root.setOnClickListener { onToggle(item) }
        }
    }
}
