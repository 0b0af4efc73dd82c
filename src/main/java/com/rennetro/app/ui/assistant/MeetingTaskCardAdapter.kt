/*
 * Shows meeting tasks as swipeable cards in a RecyclerView, diffing the list by task id plus
 * meeting id. For each row, onBindViewHolder uses the single openState to work out whether that
 * task's left or right action panel is revealed. TaskViewHolder.bind then draws the card from a
 * TaskVisualState chosen by the task's status and due date. Opening or closing a panel goes
 * through setOpenState, which rebinds every row so that only the matching task stays shifted. Tap
 * listeners are set again on every bind and hand the caller the task plus the adapter position
 * read at tap time.
 */
package com.rennetro.app.ui.assistant

import android.content.res.Resources
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.rennetro.app.R
import com.rennetro.app.databinding.ItemMeetingTaskCardBinding
import java.util.Date

/** Converts a dp value to pixels using the system display density. */
fun getDp(value: Int): Int = (value * Resources.getSystem().displayMetrics.density).toInt()

/**
 * Every callback defaults to a no-op, so a caller passes only the ones it handles. Each receives
 * the tapped task and its current adapter position, not the position it was bound at.
 */
class MeetingTaskCardAdapter(
    private val onCheckboxTap: (MeetingDetailRepository.MeetingTaskItem, Int) -> Unit = { _, _ -> },
    private val onCardTap: (MeetingDetailRepository.MeetingTaskItem, Int) -> Unit = { _, _ -> },
    private val onEditTap: (MeetingDetailRepository.MeetingTaskItem, Int) -> Unit = { _, _ -> },
    private val onDeleteTap: (MeetingDetailRepository.MeetingTaskItem, Int) -> Unit = { _, _ -> },
    private val onToggleActionTap: (MeetingDetailRepository.MeetingTaskItem, Int) -> Unit = { _, _ -> }
) : ListAdapter<MeetingDetailRepository.MeetingTaskItem, MeetingTaskCardAdapter.TaskViewHolder>(DiffCallback) {

    // LEFT reveals leftActionContainer and shifts the card right by 76dp; RIGHT reveals
    // rightActionContainer and shifts it left by 120dp.
    enum class OpenSide {
        LEFT,
        RIGHT
    }

    // Matched against MeetingTaskItem.id in onBindViewHolder, so a task whose id is null can never
    // show as open.
    data class OpenState(
        val itemId: String,
        val side: OpenSide
    )

    // A single value, so at most one row is open at any time, and opening another row implicitly
    // closes the previous one.
    private var openState: OpenState? = null

    fun getOpenState(): OpenState? = openState

    // Returns early when nothing changed to avoid a full rebind. Otherwise notifyDataSetChanged is
    // needed because openState is not part of the diffed items, so DiffUtil would never redraw the
    // row being closed.
    fun setOpenState(value: OpenState?) {
        if (openState == value) return
        openState = value
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TaskViewHolder {
        val binding = ItemMeetingTaskCardBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return TaskViewHolder(binding)
    }

    override fun onBindViewHolder(holder: TaskViewHolder, position: Int) {
        val item = getItem(position)
        val currentOpenState = openState
        // With openState null, both comparisons are false and the row draws closed at its rest
        // position.
        val leftOpened = currentOpenState?.itemId == item.id && currentOpenState?.side == OpenSide.LEFT
        val rightOpened = currentOpenState?.itemId == item.id && currentOpenState?.side == OpenSide.RIGHT
        holder.bind(item, position, leftOpened, rightOpened, onCheckboxTap, onCardTap, onEditTap, onDeleteTap, onToggleActionTap)
    }

    class TaskViewHolder(
        private val binding: ItemMeetingTaskCardBinding
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Sets every view property on both branches because holders are recycled. A value left
         * unset would keep whatever the previous task put there, such as a strike-through or a
         * translation.
         */
        fun bind(
            task: MeetingDetailRepository.MeetingTaskItem,
            position: Int,
            leftOpened: Boolean,
            rightOpened: Boolean,
            onCheckboxTap: (MeetingDetailRepository.MeetingTaskItem, Int) -> Unit,
            onCardTap: (MeetingDetailRepository.MeetingTaskItem, Int) -> Unit,
            onEditTap: (MeetingDetailRepository.MeetingTaskItem, Int) -> Unit,
            onDeleteTap: (MeetingDetailRepository.MeetingTaskItem, Int) -> Unit,
            onToggleActionTap: (MeetingDetailRepository.MeetingTaskItem, Int) -> Unit
        ) {
            val visual = TaskVisualState.from(task)
            Log.d(TAG, "bind position=$position id=${task.id ?: "null"} status=${task.status ?: "null"} openedLeft=$leftOpened openedRight=$rightOpened")
            binding.viewAccent.setBackgroundColor(Color.parseColor(visual.accentColor))
            binding.tvTaskTitle.text = task.title?.takeIf { it.isNotBlank() } ?: "未命名任务"
            // Status is trimmed before comparing, so " done" also draws struck through. The else
            // branch clears the flag bit alone and leaves the other paint flags untouched.
            if ((task.status?.trim().orEmpty()) == "done") {
                binding.tvTaskTitle.paintFlags = binding.tvTaskTitle.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                binding.tvTaskTitle.setTextColor(Color.parseColor("#8E8E93"))
            } else {
                binding.tvTaskTitle.paintFlags = binding.tvTaskTitle.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
                binding.tvTaskTitle.setTextColor(Color.parseColor("#000000"))
            }

            // Reads bindingAdapterPosition at tap time because rows can move after inserts or
            // removals without being rebound. It is NO_POSITION while the row is being removed,
            // and the tap is then ignored.
            binding.ivTaskState.setOnClickListener {
                val currentPosition = bindingAdapterPosition
                if (currentPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                Log.d(TAG, "checkboxTap position=$currentPosition id=${task.id ?: "null"}")
                onCheckboxTap(task, currentPosition)
            }
            // Card taps report only when this row was open at bind time, letting the caller close
            // the panel. A tap on a closed card does nothing here.
            binding.cardSurface.setOnClickListener {
                val currentPosition = bindingAdapterPosition
                if ((leftOpened || rightOpened) && currentPosition != RecyclerView.NO_POSITION) {
                    Log.d(TAG, "cardTapClose position=$currentPosition id=${task.id ?: "null"}")
                    onCardTap(task, currentPosition)
                }
            }

            binding.cardSurface.setCardBackgroundColor(Color.parseColor(visual.cardBackgroundColor))
            binding.cardSurface.setStrokeColor(Color.parseColor(visual.cardStrokeColor))
            binding.cardSurface.alpha = visual.cardAlpha
            // An open card lies flat. Otherwise dp is turned into pixels with the view's density;
            // for example, 6dp at density 3 gives 18px.
            binding.cardSurface.cardElevation = if (leftOpened || rightOpened) {
                0f
            } else {
                visual.cardElevationDp * binding.cardSurface.resources.displayMetrics.density
            }
            binding.leftActionContainer.isVisible = leftOpened
            binding.rightActionContainer.isVisible = rightOpened
            // getDp uses the system density and truncates. At density 2.75, 76dp becomes 209px and
            // the right offset becomes -330px.
            binding.cardSurface.translationX = when {
                leftOpened -> getDp(76).toFloat()
                rightOpened -> -getDp(120).toFloat()
                else -> 0f
            }

            // Fresh drawables are built on each bind so recycled holders never share a mutated
            // background. The toggle's colour and its icon below both follow visual.isDone.
            binding.btnTaskToggle.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.parseColor(if (visual.isDone) "#FF9500" else "#34C759"))
            }
            binding.btnTaskEdit.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.parseColor("#0A84FF"))
            }
            binding.btnTaskDelete.background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.parseColor("#FF3B30"))
            }

            SvgIconLoader.load(binding.ivTaskState, visual.iconRawRes, Color.parseColor(visual.iconTintColor), 20, 20)
            SvgIconLoader.load(binding.ivTaskDateIcon, R.raw.task_calendar, Color.parseColor("#5856D6"), 11, 11)
            SvgIconLoader.load(binding.ivTaskAssigneeIcon, R.raw.task_person_fill, Color.parseColor("#8F45ED"), 11, 11)
            SvgIconLoader.load(
                binding.ivTaskToggleAction,
                if (visual.isDone) R.raw.task_arrow_uturn_backward else R.raw.task_checkmark,
                Color.WHITE,
                20,
                20
            )
            SvgIconLoader.load(binding.ivTaskEditAction, R.raw.task_pencil, Color.WHITE, 20, 20)
            SvgIconLoader.load(binding.ivTaskDeleteAction, R.raw.task_trash_fill, Color.WHITE, 20, 20)
            binding.btnTaskEdit.setOnClickListener {
                val currentPosition = bindingAdapterPosition
                if (currentPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                Log.d(TAG, "editTap position=$currentPosition id=${task.id ?: "null"}")
                onEditTap(task, currentPosition)
            }
            binding.btnTaskDelete.setOnClickListener {
                val currentPosition = bindingAdapterPosition
                if (currentPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                Log.d(TAG, "deleteTap position=$currentPosition id=${task.id ?: "null"}")
                onDeleteTap(task, currentPosition)
            }
            binding.btnTaskToggle.setOnClickListener {
                val currentPosition = bindingAdapterPosition
                if (currentPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                Log.d(TAG, "toggleActionTap position=$currentPosition id=${task.id ?: "null"}")
                onToggleActionTap(task, currentPosition)
            }

            // Formatting is left to TaskDueAtFormatter, and the raw and shown values are logged
            // for each bind.
            binding.tvTaskDatePill.text = displayDueAt(task.dueAt)
            applyPillStyle(
                binding.tvTaskStatusPill,
                visual.statusText,
                visual.statusBackgroundColor,
                visual.statusTextColor,
                visual.statusStrokeColor
            )

            // Always prefixed with @, including the unassigned placeholder.
            val assignee = displayAssignee(task)
            binding.tvTaskAssigneePill.text = "@$assignee"
        }

        /**
         * Corner radius and stroke width are in dp and converted with the view's density. The
         * stroke width is truncated, so at density 1.5 it is 1px.
         */
        private fun applyPillStyle(
            view: TextView,
            text: String,
            backgroundColor: String,
            textColor: String,
            strokeColor: String
        ) {
            view.text = text
            view.setTextColor(Color.parseColor(textColor))
            view.background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = 10f * view.resources.displayMetrics.density
                setColor(Color.parseColor(backgroundColor))
                setStroke((1f * view.resources.displayMetrics.density).toInt(), Color.parseColor(strokeColor))
            }
        }

        /**
         * A null, empty or whitespace-only name shows the unassigned placeholder; otherwise the
         * trimmed name is used.
         */
        private fun displayAssignee(task: MeetingDetailRepository.MeetingTaskItem): String {
            val assignee = task.assigneeName?.trim().orEmpty()
            if (assignee.isEmpty()) {
                return "待认领"
            }
            return assignee
        }

        private fun displayDueAt(rawTime: String?): String {
            val displayText = TaskDueAtFormatter.formatForDisplay(rawTime)
            Log.d(TAG, "displayDueAt raw=${rawTime ?: "null"} display=$displayText")
            return displayText
        }
    }

    // Colours are kept as strings and parsed with Color.parseColor at bind time. The eight-digit
    // ones are in #AARRGGBB form, so an invalid string would throw during bind.
    private data class TaskVisualState(
        val iconRawRes: Int,
        val iconTintColor: String,
        val accentColor: String,
        val cardBackgroundColor: String,
        val cardStrokeColor: String,
        val cardAlpha: Float,
        val cardElevationDp: Float,
        val statusText: String,
        val statusTextColor: String,
        val statusBackgroundColor: String,
        val statusStrokeColor: String,
        val isDone: Boolean
    ) {
        companion object {
            /**
             * Checks in priority order: done, then expired, then doing, then everything else. A
             * "doing" task whose due date has passed draws as expired, while a done task never
             * does, because isExpired is skipped for it. A null or unknown status with a future or
             * unparseable due date falls to the last branch.
             */
            fun from(task: MeetingDetailRepository.MeetingTaskItem): TaskVisualState {
                val normalizedStatus = task.status?.trim().orEmpty()
                val isExpired = normalizedStatus != "done" && isExpired(task.dueAt)
                return when {
                    normalizedStatus == "done" -> TaskVisualState(
                        iconRawRes = R.raw.task_checkmark_circle_fill,
                        iconTintColor = "#34C759",
                        accentColor = "#34C759",
                        cardBackgroundColor = "#E6EBF2",
                        cardStrokeColor = "#598E8E93",
                        cardAlpha = 0.92f,
                        cardElevationDp = 2f,
                        statusText = "已完成",
                        statusTextColor = "#34C759",
                        statusBackgroundColor = "#1434C759",
                        statusStrokeColor = "#2634C759",
                        isDone = true
                    )
                    isExpired || normalizedStatus == "expired" -> TaskVisualState(
                        iconRawRes = R.raw.task_exclamationmark_circle_fill,
                        iconTintColor = "#FF3B30",
                        accentColor = "#FF3B30",
                        cardBackgroundColor = "#FFF2F2",
                        cardStrokeColor = "#26FF3B30",
                        cardAlpha = 0.85f,
                        cardElevationDp = 3f,
                        statusText = "已过期",
                        statusTextColor = "#FF3B30",
                        statusBackgroundColor = "#14FF3B30",
                        statusStrokeColor = "#26FF3B30",
                        isDone = false
                    )
                    normalizedStatus == "doing" -> TaskVisualState(
                        iconRawRes = R.raw.task_circle_dotted,
                        iconTintColor = "#0A84FF",
                        accentColor = "#0A84FF",
                        cardBackgroundColor = "#F0F2FF",
                        cardStrokeColor = "#260A84FF",
                        cardAlpha = 1f,
                        cardElevationDp = 6f,
                        statusText = "进行中",
                        statusTextColor = "#0A84FF",
                        statusBackgroundColor = "#140A84FF",
                        statusStrokeColor = "#260A84FF",
                        isDone = false
                    )
                    else -> TaskVisualState(
                        iconRawRes = R.raw.task_circle,
                        iconTintColor = "#C7C7CC",
                        accentColor = "#FF9500",
                        cardBackgroundColor = "#FFFFFF",
                        cardStrokeColor = "#403C3C43",
                        cardAlpha = 1f,
                        cardElevationDp = 6f,
                        statusText = "待办",
                        statusTextColor = "#8E8E93",
                        statusBackgroundColor = "#148E8E93",
                        statusStrokeColor = "#268E8E93",
                        isDone = false
                    )
                }
            }
        }
    }

    companion object {
        private const val TAG = "MeetingTaskCardAdapter"
        /**
         * Identity needs both id and meetingId to match, so the same task id under another meeting
         * counts as a different row. Content relies on the item's equals, and any difference
         * rebinds the row.
         */
        private val DiffCallback = object : DiffUtil.ItemCallback<MeetingDetailRepository.MeetingTaskItem>() {
            override fun areItemsTheSame(
                oldItem: MeetingDetailRepository.MeetingTaskItem,
                newItem: MeetingDetailRepository.MeetingTaskItem
            ): Boolean {
                return oldItem.id == newItem.id && oldItem.meetingId == newItem.meetingId
            }

            override fun areContentsTheSame(
                oldItem: MeetingDetailRepository.MeetingTaskItem,
                newItem: MeetingDetailRepository.MeetingTaskItem
            ): Boolean {
                return oldItem == newItem
            }
        }

        /**
         * A null or unparseable due date is never expired. The comparison uses the current time at
         * bind, so a card turns expired only when it is next rebound after its due time passes.
         */
        private fun isExpired(dueAt: String?): Boolean {
            val dueDate = TaskDueAtFormatter.parseToDate(dueAt) ?: return false
            return dueDate.before(Date())
        }
    }
}
