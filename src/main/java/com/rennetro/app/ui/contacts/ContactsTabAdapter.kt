/*
 * Displays the contacts tab as a RecyclerView list built from three kinds of ContactListRow: a
 * new-friend entry, section headers and contact cards. getItemViewType and onBindViewHolder both
 * branch on the row's class. The holder created for a view type is therefore the one that gets
 * cast at bind time, so the two branches must stay in step. Click handling and avatar loading are
 * passed in as callbacks, so the adapter itself makes no network or navigation calls. replaceAll
 * refills the shared row list in place and rebinds everything. Icons are rendered from raw SVG
 * resources each time a row is bound.
 */
package com.rennetro.app.ui.contacts

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.caverock.androidsvg.SVG
import com.rennetro.app.RenneTroApp
import com.rennetro.app.R
import com.rennetro.app.databinding.ItemContactsContactBinding
import com.rennetro.app.databinding.ItemContactsNewFriendBinding
import com.rennetro.app.databinding.ItemContactsSectionHeaderBinding

/**
 * rows is held by reference and changed in place by replaceAll, so a caller holding the same list
 * sees the new contents.
 */
class ContactsTabAdapter(
    private val context: Context,
    private val rows: MutableList<ContactListRow>,
    private val onNewFriendClick: () -> Unit,
    private val onContactClick: (ContactsRepository.ContactItem) -> Unit,
    private val avatarBinder: (ImageView, ContactsRepository.ContactItem) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The when has no else branch, so it compiles only while these three cases cover every
     * ContactListRow; adding a row kind forces a change here and in onBindViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return when (rows[position]) {
            is ContactListRow.NewFriend -> VIEW_TYPE_NEW_FRIEND
            is ContactListRow.SectionHeader -> VIEW_TYPE_SECTION
            is ContactListRow.ContactCard -> VIEW_TYPE_CONTACT
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any view type other than the first two falls through to the contact card layout.
        return when (viewType) {
            VIEW_TYPE_NEW_FRIEND -> {
                val binding = ItemContactsNewFriendBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                NewFriendViewHolder(binding)
            }
            VIEW_TYPE_SECTION -> {
                val binding = ItemContactsSectionHeaderBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                SectionHeaderViewHolder(binding)
            }
            else -> {
                val binding = ItemContactsContactBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                ContactViewHolder(binding)
            }
        }
    }

    /**
     * The casts rely on RecyclerView passing a holder created for getItemViewType(position); if
     * the two branches disagree, this throws ClassCastException.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = rows[position]) {
            is ContactListRow.NewFriend -> (holder as NewFriendViewHolder).bind(row, onNewFriendClick)
            is ContactListRow.SectionHeader -> (holder as SectionHeaderViewHolder).bind(row)
            is ContactListRow.ContactCard -> (holder as ContactViewHolder).bind(context, row.contact, onContactClick, avatarBinder)
        }
    }

    override fun getItemCount(): Int = rows.size

    /**
     * There is no diffing: the list is cleared and refilled, and notifyDataSetChanged rebinds
     * every visible row.
     */
    fun replaceAll(newRows: List<ContactListRow>) {
        rows.clear()
        rows.addAll(newRows)
        notifyDataSetChanged()
    }

    class NewFriendViewHolder(
        private val binding: ItemContactsNewFriendBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: ContactListRow.NewFriend, onClick: () -> Unit) {
            binding.root.setOnClickListener { onClick() }
            binding.tvBadge.text = item.pendingCount.toString()
            // The badge text is always set, but the wrapper shows only for a positive count; for
            // example, 3 shows "3" while 0 hides the badge.
            binding.badgeWrap.visibility = if (item.pendingCount > 0) android.view.View.VISIBLE else android.view.View.GONE
            binding.ivIcon.setImageBitmap(renderSvg(binding.root.context, R.raw.contacts_new_friend, 24.dp, 24.dp))
        }

        // Renders a raw SVG resource into a bitmap of the given size; null if it fails.
        private fun renderSvg(context: Context, rawResId: Int, widthPx: Int, heightPx: Int): Bitmap? {
            // Any failure while reading, parsing or rendering becomes null instead of an exception
            // reaching bind.
            return runCatching {
                val svgText = context.resources.openRawResource(rawResId).bufferedReader().use { it.readText() }
                val svg = SVG.getFromString(svgText)
                val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                // Setting the document size to the bitmap size makes the SVG render across the
                // whole bitmap area.
                svg.setDocumentWidth(widthPx.toFloat())
                svg.setDocumentHeight(heightPx.toFloat())
                svg.renderToCanvas(canvas)
                bitmap
            }.getOrNull()
        }
    }

    class SectionHeaderViewHolder(
        private val binding: ItemContactsSectionHeaderBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: ContactListRow.SectionHeader) {
            binding.tvSectionTitle.text = item.title
        }
    }

    class ContactViewHolder(
        private val binding: ItemContactsContactBinding
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(
            context: Context,
            item: ContactsRepository.ContactItem,
            onClick: (ContactsRepository.ContactItem) -> Unit,
            avatarBinder: (ImageView, ContactsRepository.ContactItem) -> Unit
        ) {
            binding.root.setOnClickListener { onClick(item) }
            // All four icons are read and rendered from resources again on every bind, at 16 dp
            // each.
            binding.ivPhone.setImageBitmap(renderSvg(context, R.raw.contacts_phone, 16.dp, 16.dp))
            binding.ivEmail.setImageBitmap(renderSvg(context, R.raw.contacts_email, 16.dp, 16.dp))
            binding.ivCompany.setImageBitmap(renderSvg(context, R.raw.contacts_company, 16.dp, 16.dp))
            binding.ivAddress.setImageBitmap(renderSvg(context, R.raw.contacts_address, 16.dp, 16.dp))
            binding.tvName.text = item.name
            // Blank or whitespace-only fields are replaced by the fixed placeholder text; other
            // values are shown untrimmed.
            binding.tvPhone.text = item.phone.displayOrRaw()
            binding.tvEmail.text = item.email.displayOrRaw()
            binding.tvCompany.text = item.company.displayOrRaw()
            binding.tvAddress.text = item.address.displayOrRaw()
            // Holders are recycled, so the binder may get the same ImageView for different
            // contacts over time.
            avatarBinder(binding.ivAvatar, item)
        }

        // Renders a raw SVG resource into a bitmap of the given size; null if it fails.
        private fun renderSvg(context: Context, rawResId: Int, widthPx: Int, heightPx: Int): Bitmap? {
            return runCatching {
                val svgText = context.resources.openRawResource(rawResId).bufferedReader().use { it.readText() }
                val svg = SVG.getFromString(svgText)
                val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                svg.setDocumentWidth(widthPx.toFloat())
                svg.setDocumentHeight(heightPx.toFloat())
                svg.renderToCanvas(canvas)
                bitmap
            }.getOrNull()
        }

        private fun String.displayOrRaw(): String {
            return if (isBlank()) "未设置" else this
        }
    }

    /**
     * These values only need to be distinct from each other; they are not positions.
     */
    companion object {
        private const val VIEW_TYPE_NEW_FRIEND = 0
        private const val VIEW_TYPE_SECTION = 1
        private const val VIEW_TYPE_CONTACT = 2
    }
}

/**
 * The pixel value is truncated toward zero; for example, 16 at density 1.5 gives 24 and 16 at
 * density 2.625 gives 42. RenneTroApp.instance must be available before any row is bound.
 */
private val Int.dp: Int
    get() = (this * RenneTroApp.instance.resources.displayMetrics.density).toInt()
