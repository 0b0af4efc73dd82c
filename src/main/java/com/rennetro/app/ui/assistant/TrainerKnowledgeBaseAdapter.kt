/*
 * Displays knowledge-base entries in a RecyclerView. Each row is a card with a source-colored
 * icon, a title, a status dot and a subtitle that joins the source and status labels. Lists arrive
 * through ListAdapter.submitList and are diffed by id. Two pieces of state depend on position
 * rather than on the item, so they need their own rebinds: the divider, which is hidden on the
 * last row, and the single open row named by openedItemId, whose card shifts left to expose the
 * rename and delete buttons. Row taps, rename and delete go back through the three constructor
 * callbacks.
 */
package com.rennetro.app.ui.assistant

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.caverock.androidsvg.SVG
import com.rennetro.app.RenneTroApp
import com.rennetro.app.R
import com.rennetro.app.databinding.ItemTrainerKnowledgeBaseBinding
import com.rennetro.app.ui.assistant.TrainerKnowledgeBaseRepository.KnowledgeItem

/**
 * Rounds to the nearest pixel by adding 0.5 before truncating; for example, 8dp at density 2.75
 * gives 22.5, which truncates to 22.
 */
private val Int.dp: Int get() = (this * RenneTroApp.instance.resources.displayMetrics.density + 0.5f).toInt()

class TrainerKnowledgeBaseAdapter(
    private val onClick: (KnowledgeItem) -> Unit,
    private val onRename: (KnowledgeItem) -> Unit,
    private val onDelete: (KnowledgeItem) -> Unit
) : ListAdapter<KnowledgeItem, TrainerKnowledgeBaseAdapter.ViewHolder>(DiffCallback) {

    // Id of the one row whose action buttons are shown, or null when every row is closed; since it
    // is not part of KnowledgeItem, the diff never sees changes to it.
    private var openedItemId: String? = null

    fun setOpenedItemId(itemId: String?) {
        // An unchanged id returns without work; otherwise notifyDataSetChanged rebinds every row,
        // so the row being closed and the row being opened both redraw.
        if (openedItemId == itemId) return
        openedItemId = itemId
        notifyDataSetChanged()
    }

    fun getOpenedItemId(): String? = openedItemId

    private object DiffCallback : DiffUtil.ItemCallback<KnowledgeItem>() {
        /**
         * Rows are matched by id, so an item whose name or status changed is updated in place;
         * contents are compared with KnowledgeItem's equals, and any difference rebinds that row.
         */
        override fun areItemsTheSame(oldItem: KnowledgeItem, newItem: KnowledgeItem): Boolean =
            oldItem.id == newItem.id

        override fun areContentsTheSame(oldItem: KnowledgeItem, newItem: KnowledgeItem): Boolean =
            oldItem == newItem
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemTrainerKnowledgeBaseBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        // isLast and isOpened are computed at bind time, which is why changes to the last item or
        // to openedItemId need the explicit notifications in this class.
        holder.bind(
            item,
            position == itemCount - 1,
            item.id == openedItemId,
            onClick,
            onRename,
            onDelete
        )
    }

    override fun onCurrentListChanged(previousList: List<KnowledgeItem>, currentList: List<KnowledgeItem>) {
        super.onCurrentListChanged(previousList, currentList)
        // The divider depends on being last, so both the old and the new last row are rebound.
        val oldLastId = previousList.lastOrNull()?.id
        if (oldLastId != currentList.lastOrNull()?.id) {
            if (currentList.isNotEmpty()) notifyItemChanged(currentList.lastIndex)
            // The old last item is looked up again by id because its position may have moved; if
            // it was removed, indexOfFirst gives -1 and nothing is notified for it.
            val oldLastPosition = currentList.indexOfFirst { it.id == oldLastId }
            if (oldLastPosition >= 0) notifyItemChanged(oldLastPosition)
        }
    }

    class ViewHolder(
        private val binding: ItemTrainerKnowledgeBaseBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        fun bind(
            item: KnowledgeItem,
            isLast: Boolean,
            isOpened: Boolean,
            onClick: (KnowledgeItem) -> Unit,
            onRename: (KnowledgeItem) -> Unit,
            onDelete: (KnowledgeItem) -> Unit
        ) {
            binding.iconBg.background = GradientDrawable().apply {
                cornerRadius = 8.dp.toFloat()
                setColor(sourceColor(item.source))
            }
            bindIcon(binding.ivIcon, item)
            binding.ivRename.setImageResource(R.drawable.ic_preview_edit)
            loadSvg(binding.ivDelete, R.raw.training_trash, Color.WHITE, 18, 18)
            binding.ivRename.imageTintList = ColorStateList.valueOf(Color.WHITE)

            binding.tvTitle.text = item.displayName
            binding.statusDot.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(statusColor(binding.root.context, item.displayStatus))
            }
            binding.tvSubtitle.text = "${sourceLabel(item.source)}  ·  ${statusLabel(item.displayStatus)}"
            binding.divider.isVisible = !isLast
            binding.actionContainer.isVisible = isOpened
            // An open card slides left by 169dp to uncover actionContainer, and closed rows are
            // reset to 0 because holders are reused.
            binding.cardSurface.translationX = if (isOpened) -169.dp.toFloat() else 0f

            // A tap on an open row is ignored, so that row reacts only through its rename and
            // delete buttons.
            binding.root.setOnClickListener {
                if (!isOpened) {
                    onClick(item)
                }
            }
            binding.btnRename.setOnClickListener { onRename(item) }
            binding.btnDelete.setOnClickListener { onDelete(item) }
        }

        private fun sourceLabel(source: String?): String = when (source) {
            "text" -> "文本"
            "url" -> "网址"
            "file" -> "文件"
            else -> "未知"
        }

        /**
         * Known statuses get fixed labels, null or empty gets the unknown label, and any other
         * status string is shown exactly as received.
         */
        private fun statusLabel(status: String?): String = when (status) {
            "success" -> "就绪"
            "failed" -> "失败"
            "rejected" -> "被拒绝"
            "processing" -> "解析中"
            null, "" -> "未知"
            else -> status
        }

        private fun sourceColor(source: String?): Int = when (source) {
            "text" -> Color.parseColor("#34C759")
            "url" -> Color.parseColor("#FF9500")
            "file" -> Color.parseColor("#0A84FF")
            else -> Color.parseColor("#8E8E93")
        }

        /**
         * Text and url sources get their own icons; file and every other source share the document
         * icon, whereas sourceColor gives unknown sources grey.
         */
        private fun bindIcon(imageView: ImageView, item: KnowledgeItem) {
            val resId = when (item.source) {
                "text" -> R.raw.training_text_alignleft
                "url" -> R.raw.training_link
                else -> R.raw.training_doc_fill
            }
            loadSvg(imageView, resId, Color.WHITE, 18, 18)
        }

        /**
         * Renders a raw SVG resource into a bitmap of width by height dp; for example, 18dp at
         * density 3 gives a 54 by 54 px bitmap. Any failure, such as an unreadable resource or an
         * SVG parse error, clears the image instead of throwing out of bind.
         */
        private fun loadSvg(imageView: ImageView, rawResId: Int, tintColor: Int, width: Int, height: Int) {
            runCatching {
                val context = imageView.context
                val raw = context.resources.openRawResource(rawResId).bufferedReader().use { it.readText() }
                // Recolor the black fills and strokes of the raw SVG with the tint color
                val fillHex = Integer.toHexString(tintColor).takeLast(6).uppercase()
                val strokeHex = Integer.toHexString(tintColor).takeLast(6).uppercase()
                val tinted = raw
                    .replace("fill=\"black\"", "fill=\"#$fillHex\"")
                    .replace("stroke=\"black\"", "stroke=\"#$strokeHex\"")
                    .replace("fill-opacity=\"0.85\"", "fill-opacity=\"1\"")
                val svg = SVG.getFromString(tinted)
                val displayMetrics = context.resources.displayMetrics
                // coerceAtLeast(1) keeps each side at least one pixel, because createBitmap
                // rejects a zero size.
                val widthPx = (width * displayMetrics.density).toInt().coerceAtLeast(1)
                val heightPx = (height * displayMetrics.density).toInt().coerceAtLeast(1)
                svg.documentWidth = widthPx.toFloat()
                svg.documentHeight = heightPx.toFloat()
                val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
                svg.renderToCanvas(Canvas(bitmap))
                imageView.setImageBitmap(bitmap)
                imageView.scaleType = ImageView.ScaleType.FIT_CENTER
            }.onFailure {
                imageView.setImageDrawable(null)
            }
        }

        /**
         * Failed and rejected share the red dot; every other status, including null, uses the
         * text_secondary color resource.
         */
        private fun statusColor(context: Context, status: String?): Int = when (status) {
            "success" -> Color.parseColor("#34C759")
            "processing" -> Color.parseColor("#FF9500")
            "failed", "rejected" -> Color.parseColor("#FF3B30")
            else -> context.getColor(R.color.text_secondary)
        }
    }
}
