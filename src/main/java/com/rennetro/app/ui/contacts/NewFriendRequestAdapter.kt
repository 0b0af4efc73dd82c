/*
 * Shows incoming friend requests as rows in a list. The adapter holds the list it is given by
 * reference and never copies it, so the owning screen edits that list and then calls a notify
 * method. Each row shows the requester's name and status, sends taps to the onClick callback, and
 * hands its avatar ImageView to avatarBinder, which fills the image.
 */
package com.rennetro.app.ui.contacts

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.rennetro.app.databinding.ItemNewFriendRequestBinding

/**
 * The items list is read on every bind and count, so its contents must not change without a
 * matching notify call on this adapter.
 */
internal class NewFriendRequestAdapter(
    private val items: List<ContactsRepository.FriendRequestItem>,
    private val onClick: (ContactsRepository.FriendRequestItem) -> Unit,
    private val avatarBinder: (ImageView, ContactsRepository.FriendRequestItem) -> Unit
) : RecyclerView.Adapter<NewFriendRequestAdapter.RequestViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RequestViewHolder {
        val binding = ItemNewFriendRequestBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return RequestViewHolder(binding)
    }

    override fun onBindViewHolder(holder: RequestViewHolder, position: Int) {
        holder.bind(items[position], onClick, avatarBinder)
    }

    override fun getItemCount(): Int = items.size

    class RequestViewHolder(
        private val binding: ItemNewFriendRequestBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(
            item: ContactsRepository.FriendRequestItem,
            onClick: (ContactsRepository.FriendRequestItem) -> Unit,
            avatarBinder: (ImageView, ContactsRepository.FriendRequestItem) -> Unit
        ) {
            binding.tvName.text = item.requesterName
            // Only the exact lowercase status "pending" is swapped for a fixed label. Any other
            // value, including an empty one, is shown as the server sent it.
            binding.tvStatus.text = if (item.status == "pending") "待处理" else item.status
            binding.root.setOnClickListener { onClick(item) }
            avatarBinder(binding.ivAvatar, item)
        }
    }
}
