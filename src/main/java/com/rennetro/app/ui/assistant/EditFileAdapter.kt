/*
 * RecyclerView adapter that shows file items as cards whose opened row slides left to reveal
 * rename and delete buttons. Items arrive through submitList, and at most one row is marked opened
 * through openedItemId; that row's card shifts and its action area becomes visible. Taps, long
 * presses and the two buttons only call the constructor callbacks, so the owner decides what
 * happens and then sets openedItemId or submits a new list to redraw.
 */
package com.rennetro.app.ui.assistant

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.rennetro.app.R
import com.rennetro.app.databinding.ItemEditFileBinding
import com.rennetro.app.ui.info.FileIconHelper
import android.content.res.Resources

class EditFileAdapter(
    private val onOpen: (EditFileRepository.MyFileItem) -> Unit,
    private val onClose: (EditFileRepository.MyFileItem) -> Unit,
    private val onLongPress: (EditFileRepository.MyFileItem, View) -> Unit,
    private val onRename: (EditFileRepository.MyFileItem) -> Unit,
    private val onDelete: (EditFileRepository.MyFileItem) -> Unit
) : RecyclerView.Adapter<EditFileAdapter.ViewHolder>() {

    /**
     * Adapter-owned list; submitList copies the elements in, so later changes to the caller's list
     * do not reach it.
     */
    private val items = mutableListOf<EditFileRepository.MyFileItem>()
    /**
     * Id of the one row shown opened, or null when none is; positions are looked up from it on
     * each change.
     */
    private var openedId: String? = null

    init {
        // Stable ids let RecyclerView match views to items across full refreshes; they come from
        // getItemId.
        setHasStableIds(true)
    }

    fun submitList(newItems: List<EditFileRepository.MyFileItem>) {
        items.clear()
        items.addAll(newItems)
        // Full refresh, since the new list is not diffed against the old one.
        notifyDataSetChanged()
    }

    /**
     * Setting this redraws only the previously and newly opened rows; assigning the current value
     * does nothing.
     */
    var openedItemId: String?
        get() = openedId
        set(id) {
            if (openedId == id) return
            val old = openedId
            openedId = id
            // An id no longer in the list gives index -1 and is skipped instead of notifying an
            // invalid position.
            if (old != null) {
                val oldIndex = items.indexOfFirst { it.id == old }
                if (oldIndex >= 0) notifyItemChanged(oldIndex)
            }
            if (id != null) {
                val newIndex = items.indexOfFirst { it.id == id }
                if (newIndex >= 0) notifyItemChanged(newIndex)
            }
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemEditFileBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding)
    }

    override fun getItemCount(): Int = items.size

    override fun getItemId(position: Int): Long {
        // Hashes the string id and widens it to Long; an out-of-range position gives -1, the same
        // value as RecyclerView.NO_ID.
        return items.getOrNull(position)?.id?.hashCode()?.toLong() ?: -1L
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        // The opened flag is computed at bind time, so openedItemId changes show up through the
        // notifyItemChanged calls in its setter.
        holder.bind(item, openedId == item.id)
    }

    fun itemAt(position: Int): EditFileRepository.MyFileItem? = items.getOrNull(position)

    inner class ViewHolder(private val binding: ItemEditFileBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: EditFileRepository.MyFileItem, isOpened: Boolean) {
            binding.tvTitle.text = item.displayName
            binding.tvSubtitle.text = buildSubtitle(item)
            // A blank extension label falls back to the text FILE.
            binding.tvExt.text = item.displayExt.ifBlank { "FILE" }
            // 使用 FileIconHelper 根据扩展名设置正确的图标
            FileIconHelper.loadIconForExtension(binding.ivFileIcon, item.ext.orEmpty())

            // One extension color tints the icon background at 12% and the label at 80% of its
            // alpha; an opaque color (alpha 255) gives 30 and 204.
            val extColor = iconTintForExtension(item.ext.orEmpty())
            binding.fileIconBg.background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                cornerRadius = 10.dp.toFloat()
                setColor(applyAlpha(extColor, 0.12f))
            }
            binding.tvExt.background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.RECTANGLE
                cornerRadius = 4.dp.toFloat()
                setColor(applyAlpha(extColor, 0.8f))
            }

            // 侧滑展开状态：卡片左移 + 右侧按钮区域展示
            binding.cardSurface.cardElevation = 0f
            // Opened cards shift left by 120 dp in pixels; at density 2.0 that is 240 px, and
            // closed cards return to 0.
            val curveOffset = 120.dp.toFloat()
            binding.cardSurface.translationX = if (isOpened) -curveOffset else 0f
            binding.rightActionContainer.visibility = if (isOpened) View.VISIBLE else View.GONE

            // 操作按钮背景与 SVG 图标
            binding.btnRename.background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.OVAL
                setColor(android.graphics.Color.parseColor("#0A84FF"))
            }
            binding.btnDelete.background = android.graphics.drawable.GradientDrawable().apply {
                shape = android.graphics.drawable.GradientDrawable.OVAL
                setColor(android.graphics.Color.parseColor("#FF3B30"))
            }
            SvgIconLoader.load(binding.ivRenameAction, R.raw.task_pencil, android.graphics.Color.WHITE, 18, 18)
            SvgIconLoader.load(binding.ivDeleteAction, R.raw.task_trash_fill, android.graphics.Color.WHITE, 18, 18)

            // 点击整卡打开
            binding.root.setOnClickListener { onOpen(item) }
            // 点击卡片：已展开则关闭，未展开则打开
            binding.cardSurface.setOnClickListener {
                // isOpened is the value captured at this bind; the listener is set again on every
                // bind, so it follows the row's current state.
                if (isOpened) {
                    onClose(item)
                } else {
                    onOpen(item)
                }
            }
            // 长按触发文件操作
            binding.cardSurface.setOnLongClickListener {
                onLongPress(item, it)
                // Returning true consumes the long press, so no click fires after it.
                true
            }
            binding.btnRename.setOnClickListener { onRename(item) }
            binding.btnDelete.setOnClickListener { onDelete(item) }
        }

        private fun buildSubtitle(item: EditFileRepository.MyFileItem): String {
            val chips = mutableListOf<String>()
            // A size chip is added only for a positive size; null or zero sizes are left out.
            item.sizeBytes?.takeIf { it > 0 }?.let { chips += FileIconHelper.formatSize(it.toLong()) }
            // A blank formatted date becomes null so it adds no empty chip.
            val dateText = item.updatedAt?.let { EditFileActivity.formatDisplayDate(it).ifBlank { null } }
            dateText?.let { chips += it }
            // Chips are joined with a middle dot; with no chips the subtitle has no text.
            return chips.joinToString(" · ")
        }

        private fun iconTintForExtension(ext: String): Int {
            return when (ext.lowercase()) {
                "pdf" -> Color.parseColor("#FF3B30")
                "doc", "docx" -> Color.parseColor("#0A84FF")
                "xls", "xlsx", "csv" -> Color.parseColor("#34C759")
                "ppt", "pptx" -> Color.parseColor("#FF9500")
                else -> Color.parseColor("#8E8E93")
            }
        }

        private fun applyAlpha(color: Int, alpha: Float): Int {
            // Scales the color's existing alpha instead of replacing it, truncated and clamped to
            // 0..255.
            val a = (Color.alpha(color) * alpha).toInt().coerceIn(0, 255)
            return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color))
        }
    }
}

/**
 * Converts dp to pixels with the system display density, truncating; at density 2.75, 10.dp is 27.
 */
private val Int.dp: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()
