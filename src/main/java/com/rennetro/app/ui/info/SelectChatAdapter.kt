/*
 * Shows contacts as a checkable list and keeps the chosen contact ids in a set, so a selection
 * follows the contact rather than its row position. Each bind sets the checkbox from that set and
 * shows an avatar. The avatar is a cached bitmap if one exists; otherwise a drawn initial is shown
 * while the real image is fetched, decoded and cached. Every selection change, whether from a tap
 * or from setSelectedIds, ends with onSelectionChanged, so the host can then read getSelectedIds.
 */
package com.rennetro.app.ui.info

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.view.LayoutInflater
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.rennetro.app.R
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.databinding.ItemSelectChatContactBinding
import com.rennetro.app.model.FriendAPIService
import com.rennetro.app.ui.contacts.ContactsRepository
import java.util.concurrent.ConcurrentHashMap

class SelectChatAdapter(
    private val baseUrl: String,
    private val onSelectionChanged: () -> Unit,
) : ListAdapter<ContactsRepository.ContactItem, SelectChatAdapter.ViewHolder>(DiffCallback) {

    /**
     * Holds ids rather than positions, so a selection survives list resubmits; through
     * setSelectedIds it may also hold ids that are not in the current list.
     */
    private val selectedIds = mutableSetOf<String>()
    /**
     * Keyed by id plus updatedAt, so an updated contact misses the cache and is fetched again; it
     * is a concurrent map because the fetch callback writes to it, possibly from another thread.
     */
    private val avatarCache = ConcurrentHashMap<String, Bitmap>()

    /**
     * Returns a copy, so callers cannot change the selection behind the adapter.
     */
    fun getSelectedIds(): List<String> = selectedIds.toList()

    fun setSelectedIds(ids: Collection<String>) {
        selectedIds.clear()
        selectedIds.addAll(ids)
        // Any row's checkbox may have changed, so all rows are rebound instead of diffed.
        notifyDataSetChanged()
        onSelectionChanged()
    }

    override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            ItemSelectChatContactBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ViewHolder(
        private val binding: ItemSelectChatContactBinding,
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: ContactsRepository.ContactItem) {
            binding.tvName.text = item.name
            val checked = selectedIds.contains(item.id)
            binding.ivCheckbox.setImageResource(
                if (checked) R.drawable.ic_checkbox_checked else R.drawable.ic_checkbox_unchecked
            )
            loadAvatar(item)

            // Toggles membership by id, then rebinds only this row so its checkbox redraws before
            // the host is told.
            binding.root.setOnClickListener {
                if (selectedIds.contains(item.id)) {
                    selectedIds.remove(item.id)
                } else {
                    selectedIds.add(item.id)
                }
                notifyItemChanged(absoluteAdapterPosition)
                onSelectionChanged()
            }
        }

        private fun loadAvatar(item: ContactsRepository.ContactItem) {
            // For example, id "42" with updatedAt 1700 gives "42_1700".
            val cacheKey = "${item.id}_${item.updatedAt}"
            avatarCache[cacheKey]?.let {
                binding.ivAvatar.setImageBitmap(it)
                return
            }

            // The placeholder stays when there is no avatar URL or when the fetch or decode fails;
            // a blank name falls back to the id.
            binding.ivAvatar.setImageBitmap(makeInitialAvatar(item.name.ifBlank { item.id }))
            if (item.avatarUrl.isBlank()) return

            val context = binding.root.context
            FriendAPIService(baseUrl).fetchAvatarData(
                context,
                AuthSessionStore.currentAccessToken(context),
                item.avatarUrl,
            ) { result ->
                val data = result.getOrNull() ?: return@fetchAvatarData
                // A null result here means the bytes could not be decoded, so the placeholder is
                // kept.
                val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size) ?: return@fetchAvatarData
                avatarCache[cacheKey] = bitmap
                // Only apply the bitmap if this holder still shows the same contact.
                binding.root.post {
                    // Posting moves this onto the view's thread; NO_POSITION means the holder is
                    // no longer tied to an adapter item, so nothing is applied.
                    val currentPosition = bindingAdapterPosition
                    if (currentPosition != RecyclerView.NO_POSITION) {
                        val currentItem = getItem(currentPosition)
                        if (currentItem.id == item.id) {
                            binding.ivAvatar.setImageBitmap(bitmap)
                        }
                    }
                }
            }
        }

        private fun makeInitialAvatar(name: String): Bitmap {
            // This is 50dp in pixels: density 2.0 gives 100px, and the text size below then
            // becomes 42px.
            val sizePx = (binding.root.context.resources.displayMetrics.density * 50).toInt()
            val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF3389F5.toInt() }
            canvas.drawOval(0f, 0f, sizePx.toFloat(), sizePx.toFloat(), bgPaint)

            // Takes the first non-space character, uppercased: "  anna" gives "A", and a blank
            // name gives "?".
            val initial = name.trim().ifBlank { "?" }.first().uppercaseChar().toString()
            val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = 0xFFFFFFFF.toInt()
                textAlign = Paint.Align.CENTER
                textSize = sizePx * 0.42f
                typeface = android.graphics.Typeface.create(
                    android.graphics.Typeface.DEFAULT,
                    android.graphics.Typeface.BOLD,
                )
            }
            // Ascent is negative and descent is positive, so subtracting half their sum lowers the
            // baseline until the glyphs sit centred on sizePx / 2.
            val yPos = (sizePx / 2f) - (textPaint.descent() + textPaint.ascent()) / 2f
            canvas.drawText(initial, sizePx / 2f, yPos, textPaint)
            return bitmap
        }
    }

    private companion object {
        /**
         * Rows match by contact id, and content equality decides whether a matched row is rebound;
         * selection is not part of that check, which is why selection changes notify rows
         * directly.
         */
        val DiffCallback = object : DiffUtil.ItemCallback<ContactsRepository.ContactItem>() {
            override fun areItemsTheSame(
                oldItem: ContactsRepository.ContactItem,
                newItem: ContactsRepository.ContactItem,
            ) = oldItem.id == newItem.id

            override fun areContentsTheSame(
                oldItem: ContactsRepository.ContactItem,
                newItem: ContactsRepository.ContactItem,
            ) = oldItem == newItem
        }
    }
}
