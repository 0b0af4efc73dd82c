/*
 * Shows meeting-minutes history rows in a RecyclerView, where each row can be swiped left to
 * reveal rename and delete buttons. The adapter keeps the id of the one open row in
 * openedMeetingId. Each ViewHolder receives openItem and closeOpenItem as callbacks, so a finished
 * swipe updates that shared state. Changing the state rebinds the affected rows by id, and bind
 * then sets each row's offset from whether it is the open one. DiffCallback matches rows by
 * meetingId, and onCurrentListChanged rebinds the rows whose last-row status changed so the
 * divider stays correct.
 */
package com.rennetro.app.ui.assistant

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.caverock.androidsvg.SVG
import com.rennetro.app.RenneTroApp
import com.rennetro.app.R
import com.rennetro.app.databinding.ItemMeetingHistoryBinding
import kotlin.math.abs

/**
 * 会议纪要历史列表 Adapter（ListAdapter + DiffUtil）
 * 整行左滑展示重命名、删除操作。
 */
class MeetingMinutesAdapter(
    private val onClick: (MeetingMinutesRepository.MeetingHistoryItem) -> Unit,
    private val onRename: (MeetingMinutesRepository.MeetingHistoryItem) -> Unit,
    private val onDelete: (MeetingMinutesRepository.MeetingHistoryItem) -> Unit
) : ListAdapter<MeetingMinutesRepository.MeetingHistoryItem, MeetingMinutesAdapter.ViewHolder>(DiffCallback) {

    /**
     * Id of the single row that is swiped open, or null when every row is closed; setting it to a
     * new id implicitly closes the previous row.
     */
    private var openedMeetingId: String? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = ItemMeetingHistoryBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        // Passing function references lets every holder read and change the adapter's single
        // open-row state instead of tracking its own.
        return ViewHolder(binding, ::openItem, ::closeOpenItem)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = getItem(position)
        // Views are recycled, so the open offset and the divider visibility must be reapplied on
        // every bind from adapter state.
        holder.bind(item, position == itemCount - 1, openedMeetingId == item.meetingId, onClick, onRename, onDelete)
    }

    override fun onCurrentListChanged(
        previousList: List<MeetingMinutesRepository.MeetingHistoryItem>,
        currentList: List<MeetingMinutesRepository.MeetingHistoryItem>
    ) {
        super.onCurrentListChanged(previousList, currentList)
        // The divider depends on being last, so both the old and the new last row are rebound.
        val oldLastId = previousList.lastOrNull()?.meetingId
        // Example: going from [A,B] to [A,B,C], the old last row is B and the new last row is C,
        // so index 2 and row B are both rebound; if B was removed, its id lookup fails and only
        // the new last row is rebound.
        if (oldLastId != currentList.lastOrNull()?.meetingId) {
            if (currentList.isNotEmpty()) notifyItemChanged(currentList.lastIndex)
            oldLastId?.let { notifyItemChangedByMeetingId(it) }
        }
    }

    fun closeOpenItem() {
        // Nothing is rebound when no row is open.
        val oldId = openedMeetingId ?: return
        openedMeetingId = null
        notifyItemChangedByMeetingId(oldId)
    }

    private fun openItem(meetingId: String) {
        // Reopening the same row is a no-op; otherwise the previous row is rebound closed and the
        // new row is rebound open.
        if (openedMeetingId == meetingId) return
        val oldId = openedMeetingId
        openedMeetingId = meetingId
        oldId?.let { notifyItemChangedByMeetingId(it) }
        notifyItemChangedByMeetingId(meetingId)
    }

    private fun notifyItemChangedByMeetingId(meetingId: String) {
        // Looks rows up by id rather than by position, so an id no longer in the list is silently
        // skipped.
        val position = currentList.indexOfFirst { it.meetingId == meetingId }
        if (position >= 0) notifyItemChanged(position)
    }

    class ViewHolder(
        private val binding: ItemMeetingHistoryBinding,
        private val openItem: (String) -> Unit,
        private val closeOpenItem: () -> Unit
    ) : RecyclerView.ViewHolder(binding.root) {

        private val touchSlop = ViewConfiguration.get(binding.root.context).scaledTouchSlop
        private var downRawX = 0f
        private var downRawY = 0f
        /**
         * Offset at touch-down, so a drag on an already open row continues from its open position.
         */
        private var startTranslationX = 0f
        private var dragging = false

        fun bind(
            item: MeetingMinutesRepository.MeetingHistoryItem,
            isLast: Boolean,
            isOpened: Boolean,
            onClick: (MeetingMinutesRepository.MeetingHistoryItem) -> Unit,
            onRename: (MeetingMinutesRepository.MeetingHistoryItem) -> Unit,
            onDelete: (MeetingMinutesRepository.MeetingHistoryItem) -> Unit
        ) {
            // 模式图标背景
            binding.iconBg.background = GradientDrawable().apply {
                cornerRadius = 12.dp.toFloat()
                setColor(item.modeColor)
            }
            loadSvg(binding.ivIcon, item.modeIcon, Color.WHITE, 20, 20)
            loadSvg(
                binding.ivChevron,
                R.raw.meeting_chevron_right,
                binding.root.context.getColor(R.color.text_tertiary),
                12,
                16
            )

            binding.tvTitle.text = item.displayTitle
            binding.tvSubtitle.text = "${item.modeLabel}  ·  ${MeetingMinutesActivity.formatDisplayDate(item.createdAt)}"

            binding.divider.visibility = if (isLast) View.GONE else View.VISIBLE

            // Uses the action container's fixed width when it is positive; otherwise 168dp
            // rounded, for example 168 × 3.0 + 0.5 = 504.5, which becomes 504px.
            val revealWidth = binding.actionContainer.layoutParams.width
                .takeIf { it > 0 }
                ?: (168 * binding.root.resources.displayMetrics.density + 0.5f).toInt()
            binding.contentContainer.translationX = if (isOpened) -revealWidth.toFloat() else 0f

            binding.contentContainer.setOnClickListener {
                // A tap on an open row only closes it and does not fire onClick.
                if (binding.contentContainer.translationX < 0f) {
                    closeOpenItem()
                } else {
                    onClick(item)
                }
            }
            // The listener consumes events only while dragging, so ordinary taps still reach the
            // click listener above.
            binding.contentContainer.setOnTouchListener { view, event ->
                handleSwipeTouch(view, event, item.meetingId, revealWidth)
            }

            binding.btnRename.setOnClickListener {
                closeOpenItem()
                onRename(item)
            }
            binding.btnDelete.setOnClickListener {
                closeOpenItem()
                onDelete(item)
            }
        }

        private fun handleSwipeTouch(
            view: View,
            event: MotionEvent,
            meetingId: String,
            revealWidth: Int
        ): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    downRawX = event.rawX
                    downRawY = event.rawY
                    startTranslationX = view.translationX
                    dragging = false
                    // Returning false lets the view's own touch handling see the down event, which
                    // keeps click detection working.
                    return false
                }
                MotionEvent.ACTION_MOVE -> {
                    val dx = event.rawX - downRawX
                    val dy = event.rawY - downRawY
                    // A drag starts only when horizontal movement exceeds the system touch slop
                    // and outweighs vertical movement, so vertical list scrolling is left alone.
                    if (!dragging && abs(dx) > touchSlop && abs(dx) > abs(dy)) {
                        dragging = true
                        // Stops the parents, including the RecyclerView, from taking the gesture
                        // over as a scroll while the row is being dragged.
                        view.parent.requestDisallowInterceptTouchEvent(true)
                        binding.root.parent?.requestDisallowInterceptTouchEvent(true)
                    }
                    if (!dragging) return false
                    // Example with revealWidth 504: a dx of -200 from a closed row gives -200, and
                    // a dx of +50 is clamped to 0, so the row never moves right of its rest
                    // position.
                    val nextTranslation = (startTranslationX + dx).coerceIn(-revealWidth.toFloat(), 0f)
                    view.translationX = nextTranslation
                    return true
                }
                MotionEvent.ACTION_UP,
                MotionEvent.ACTION_CANCEL -> {
                    if (dragging) {
                        // The row snaps open once it has moved at least 45% of the reveal width,
                        // for example -226.8px when the width is 504px.
                        val shouldOpen = view.translationX <= -revealWidth * 0.45f
                        view.animate()
                            .translationX(if (shouldOpen) -revealWidth.toFloat() else 0f)
                            .setDuration(160)
                            .start()
                        // Records the outcome in adapter state, so any other open row is rebound
                        // closed.
                        if (shouldOpen) openItem(meetingId) else closeOpenItem()
                        dragging = false
                        view.parent.requestDisallowInterceptTouchEvent(false)
                        binding.root.parent?.requestDisallowInterceptTouchEvent(false)
                        return true
                    }
                }
            }
            // A tap without a drag, and any other action, falls through here unconsumed.
            return false
        }

        private fun loadSvg(
            view: ImageView,
            rawRes: Int,
            tintColor: Int,
            widthDp: Int,
            heightDp: Int
        ) {
            try {
                val rawSvg = view.context.resources.openRawResource(rawRes)
                    .bufferedReader()
                    .use { it.readText() }
                // Masking off the alpha byte leaves six hex RGB digits, for example Color.WHITE
                // becomes FFFFFF.
                val svgColor = String.format("%06X", 0xFFFFFF and tintColor)
                // Recolors black fills and strokes to the tint and makes 0.85 fill opacity fully
                // opaque.
                val normalizedSvg = rawSvg
                    .replace("fill=\"black\"", "fill=\"#$svgColor\"")
                    .replace("stroke=\"black\"", "stroke=\"#$svgColor\"")
                    .replace("fill-opacity=\"0.85\"", "fill-opacity=\"1\"")
                val svg = SVG.getFromString(normalizedSvg)
                val density = view.context.resources.displayMetrics.density
                // Converts dp to pixels, keeping at least 1px so bitmap creation does not get a
                // zero size.
                val widthPx = (widthDp * density).toInt().coerceAtLeast(1)
                val heightPx = (heightDp * density).toInt().coerceAtLeast(1)
                svg.documentWidth = widthPx.toFloat()
                svg.documentHeight = heightPx.toFloat()
                val bitmap = Bitmap.createBitmap(widthPx, heightPx, Bitmap.Config.ARGB_8888)
                svg.renderToCanvas(Canvas(bitmap))
                view.setImageBitmap(bitmap)
                view.scaleType = ImageView.ScaleType.FIT_CENTER
            } catch (_: Throwable) {
                view.setImageDrawable(null)
            }
        }
    }

    private object DiffCallback : DiffUtil.ItemCallback<MeetingMinutesRepository.MeetingHistoryItem>() {
        /**
         * Rows are identified by meetingId, and their contents are compared by equality to decide
         * whether to rebind them.
         */
        override fun areItemsTheSame(
            oldItem: MeetingMinutesRepository.MeetingHistoryItem,
            newItem: MeetingMinutesRepository.MeetingHistoryItem
        ): Boolean = oldItem.meetingId == newItem.meetingId

        override fun areContentsTheSame(
            oldItem: MeetingMinutesRepository.MeetingHistoryItem,
            newItem: MeetingMinutesRepository.MeetingHistoryItem
        ): Boolean = oldItem == newItem
    }
}

/**
 * Converts dp to pixels with the application's display density, rounding half up.
 */
private val Int.dp: Int
    get() = (this * RenneTroApp.instance.resources.displayMetrics.density + 0.5f).toInt()
