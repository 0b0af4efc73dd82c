package com.rennetro.app.ui.info

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.rennetro.app.R
import com.rennetro.app.databinding.ItemInfoConversationBinding
import com.rennetro.app.info.InfoListRowModel

/**
 * Conversation rows over item_info_conversation. A muted conversation with unread messages shows
 * a plain dot; otherwise the count is shown (99+ above 99).
 */
class InfoConversationAdapter(
    private val onRowClick: (InfoListRowModel) -> Unit,
    private val bindAvatar: (ImageView, InfoListRowModel) -> Unit,
    private val onRowLongClick: ((InfoListRowModel, View) -> Unit)? = null,
) : ListAdapter<InfoListRowModel, InfoConversationAdapter.RowHolder>(DIFF) {

    class RowHolder(val binding: ItemInfoConversationBinding) : RecyclerView.ViewHolder(binding.root)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder =
        RowHolder(ItemInfoConversationBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val row = getItem(position)
        val b = holder.binding
        b.tvTitle.text = row.title
        b.tvPreview.text = row.preview
        b.tvTime.text = row.timeText
        b.avatarInitial.text = row.avatarInitial
        b.avatarInitial.visibility = if (row.isModelChat) View.GONE else View.VISIBLE
        if (row.isModelChat) {
            b.avatarImage.setImageResource(R.drawable.logo_m_info)
        } else {
            bindAvatar(b.avatarImage, row)
        }
        val badge = b.unreadDot
        when {
            row.showMutedUnreadDot -> {
                badge.visibility = View.VISIBLE
                badge.setBackgroundResource(R.drawable.bg_info_unread_dot_muted)
                (badge as? TextView)?.text = ""
            }
            row.unreadCount > 0 -> {
                badge.visibility = View.VISIBLE
                badge.setBackgroundResource(R.drawable.ic_info_unread_dot)
                (badge as? TextView)?.text = if (row.unreadCount > 99) "99+" else row.unreadCount.toString()
            }
            else -> badge.visibility = View.GONE
        }
        b.cardContainer.isActivated = row.isPinned
        b.separator.visibility = if (position == itemCount - 1) View.INVISIBLE else View.VISIBLE
        b.root.setOnClickListener { onRowClick(row) }
        b.root.setOnLongClickListener { view ->
            val handler = onRowLongClick ?: return@setOnLongClickListener false
            handler(row, view)
            true
        }
    }

    override fun onCurrentListChanged(previousList: List<InfoListRowModel>, currentList: List<InfoListRowModel>) {
        super.onCurrentListChanged(previousList, currentList)
        // The separator depends on being last, so both the old and the new last row are rebound.
        val oldLastId = previousList.lastOrNull()?.stableId
        if (oldLastId != currentList.lastOrNull()?.stableId) {
            if (currentList.isNotEmpty()) notifyItemChanged(currentList.lastIndex)
            val oldLastIndex = currentList.indexOfFirst { it.stableId == oldLastId }
            if (oldLastIndex >= 0) notifyItemChanged(oldLastIndex)
        }
    }

    private companion object {
        val DIFF = object : DiffUtil.ItemCallback<InfoListRowModel>() {
            override fun areItemsTheSame(oldItem: InfoListRowModel, newItem: InfoListRowModel) =
                oldItem.stableId == newItem.stableId

            override fun areContentsTheSame(oldItem: InfoListRowModel, newItem: InfoListRowModel) =
                oldItem == newItem
        }
    }
}
