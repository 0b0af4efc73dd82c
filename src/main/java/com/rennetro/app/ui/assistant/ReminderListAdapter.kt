/*
 * Renders task reminders and chat reminders as swipeable cards in a RecyclerView. Each bind maps
 * the item to a VisualState through forTask or forChat, and the view holder then applies that
 * state's texts, colors, icons and action flags to the card views. A single adapter-wide openState
 * marks at most one row, by stable key, as open on the left (toggle action) or on the right (edit
 * and delete), and changing it rebinds every row. DiffUtil matches rows by stableKey and compares
 * contents with ==. Taps go to the constructor callbacks with the item and the row's current
 * adapter position.
 */
package com.rennetro.app.ui.assistant

import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.rennetro.app.R
import com.rennetro.app.RenneTroApp
import com.rennetro.app.databinding.ItemMeetingTaskCardBinding
import java.util.Date

class ReminderListAdapter(
    private val onCheckboxTap: (ReminderListItem, Int) -> Unit = { _, _ -> },
    private val onCardTap: (ReminderListItem, Int) -> Unit = { _, _ -> },
    private val onEditTap: (ReminderListItem, Int) -> Unit = { _, _ -> },
    private val onDeleteTap: (ReminderListItem, Int) -> Unit = { _, _ -> },
    private val onToggleActionTap: (ReminderListItem, Int) -> Unit = { _, _ -> },
) : ListAdapter<ReminderListItem, ReminderListAdapter.ReminderViewHolder>(DiffCallback) {

    // Only one row can be open at a time because the adapter keeps a single key and side pair.
    // Null means every card is closed.
    var openState: OpenState? = null
        set(value) {
            // An equal value returns before notifying, so repeated swipes into the same state
            // don't rebind the list. A real change affects both the previously open row and the
            // newly opened one, which is why the whole data set is notified rather than one
            // position.
            if (field == value) return
            field = value
            notifyDataSetChanged()
        }

    // Which side of the card is revealed: LEFT uncovers the toggle action container, and RIGHT
    // uncovers the edit and delete container.
    enum class OpenSide {
        LEFT,
        RIGHT,
    }

    // The open row is identified by the item's stableKey rather than its position, so an open card
    // stays with its item when a diff reorders the list.
    data class OpenState(
        val stableKey: String,
        val side: OpenSide,
    )

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ReminderViewHolder {
        val binding = ItemMeetingTaskCardBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ReminderViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ReminderViewHolder, position: Int) {
        val item = getItem(position)
        // Both flags are false when openState is null or names another key, and at most one of
        // them can be true for a row.
        val isOpenedLeft = openState?.stableKey == item.stableKey && openState?.side == OpenSide.LEFT
        val isOpenedRight = openState?.stableKey == item.stableKey && openState?.side == OpenSide.RIGHT
        holder.bind(
            item = item,
            position = position,
            isOpenedLeft = isOpenedLeft,
            isOpenedRight = isOpenedRight,
            onCheckboxTap = onCheckboxTap,
            onCardTap = onCardTap,
            onEditTap = onEditTap,
            onDeleteTap = onDeleteTap,
            onToggleActionTap = onToggleActionTap,
        )
    }

    class ReminderViewHolder(
        private val binding: ItemMeetingTaskCardBinding,
    ) : RecyclerView.ViewHolder(binding.root) {
        fun bind(
            item: ReminderListItem,
            position: Int,
            isOpenedLeft: Boolean,
            isOpenedRight: Boolean,
            onCheckboxTap: (ReminderListItem, Int) -> Unit,
            onCardTap: (ReminderListItem, Int) -> Unit,
            onEditTap: (ReminderListItem, Int) -> Unit,
            onDeleteTap: (ReminderListItem, Int) -> Unit,
            onToggleActionTap: (ReminderListItem, Int) -> Unit,
        ) {
            // Both item kinds map to a fully populated VisualState. Every view property below is
            // therefore reassigned on each bind, so a recycled holder never keeps the previous
            // row's look.
            val visualState = when (item) {
                is ReminderListItem.Task -> VisualState.forTask(item.task)
                is ReminderListItem.Chat -> VisualState.forChat(item.reminder)
            }

            binding.viewAccent.setBackgroundColor(Color.parseColor(visualState.accentColor))
            binding.tvTaskTitle.text = visualState.title
            // The strike-through bit is set or cleared on the existing paint flags so other flags
            // survive. Clearing is needed because a recycled holder may still carry the flag from
            // a done task.
            if (visualState.strikeThrough) {
                binding.tvTaskTitle.paintFlags =
                    binding.tvTaskTitle.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                binding.tvTaskTitle.setTextColor(Color.parseColor("#8E8E93"))
            } else {
                binding.tvTaskTitle.paintFlags =
                    binding.tvTaskTitle.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
                binding.tvTaskTitle.setTextColor(Color.parseColor("#000000"))
            }
            binding.cardSurface.setCardBackgroundColor(Color.parseColor(visualState.cardBackgroundColor))
            binding.cardSurface.strokeColor = Color.parseColor(visualState.cardStrokeColor)
            binding.cardSurface.alpha = visualState.cardAlpha
            // An open card drops its elevation to zero. A closed card converts its dp value to
            // pixels, so 6 dp at density 2.0 gives 12 px.
            binding.cardSurface.cardElevation = if (isOpenedLeft || isOpenedRight) 0f else {
                (visualState.cardElevationDp * binding.cardSurface.resources.displayMetrics.density)
            }
            // The left container appears only when the item also allows the left action. A LEFT
            // open state on a chat reminder therefore shows no container and leaves the card
            // unshifted.
            binding.leftActionContainer.isVisible = isOpenedLeft && visualState.allowLeftAction
            binding.rightActionContainer.isVisible = isOpenedRight
            // Shifts the card to uncover the revealed actions: 76 dp to the right for the left
            // action, 120 dp to the left for the right ones. At density 2.0 the right-side shift
            // is -240 px.
            binding.cardSurface.translationX = when {
                isOpenedLeft && visualState.allowLeftAction -> 76.dp.toFloat()
                isOpenedRight -> -120.dp.toFloat()
                else -> 0f
            }

            // A new drawable is built on each bind, so one row's color can never leak into another
            // holder.
            binding.btnTaskToggle.background = oval(visualState.toggleActionBackgroundColor)
            binding.btnTaskEdit.background = oval("#0A84FF")
            binding.btnTaskDelete.background = oval("#FF3B30")

            SvgIconLoader.load(binding.ivTaskState, visualState.iconRawRes, Color.parseColor(visualState.iconTintColor), 20, 20)
            SvgIconLoader.load(binding.ivTaskDateIcon, R.raw.task_calendar, Color.parseColor("#5856D6"), 11, 11)
            SvgIconLoader.load(binding.ivTaskAssigneeIcon, R.raw.task_person_fill, Color.parseColor("#8F45ED"), 11, 11)
            SvgIconLoader.load(binding.ivTaskToggleAction, visualState.toggleActionRawRes, Color.WHITE, 20, 20)
            SvgIconLoader.load(binding.ivTaskEditAction, R.raw.task_pencil, Color.WHITE, 20, 20)
            SvgIconLoader.load(binding.ivTaskDeleteAction, R.raw.task_trash_fill, Color.WHITE, 20, 20)

            binding.tvTaskDatePill.text = visualState.dateText
            binding.tvTaskAssigneePill.text = visualState.assigneeText
            applyPillStyle(
                binding.tvTaskStatusPill,
                text = visualState.statusText,
                backgroundColor = visualState.statusBackgroundColor,
                textColor = visualState.statusTextColor,
                strokeColor = visualState.statusStrokeColor,
            )

            // Chat reminders disable the state icon and dim it slightly rather than hiding it.
            binding.ivTaskState.isEnabled = visualState.checkboxEnabled
            binding.ivTaskState.alpha = if (visualState.checkboxEnabled) 1f else 0.92f
            // Listeners are reassigned on every bind, so they capture this item instead of a recycled
            // one, and pass the row's current position, which moves without a rebind.
            binding.ivTaskState.setOnClickListener {
                // The flag is checked again inside the click, so a disabled icon never forwards a
                // tap. bindingAdapterPosition is RecyclerView.NO_POSITION (-1) if the row was
                // removed before the click ran, so every callback here can receive -1.
                if (visualState.checkboxEnabled) onCheckboxTap(item, bindingAdapterPosition)
            }

            binding.cardSurface.setOnClickListener {
                onCardTap(item, bindingAdapterPosition)
            }
            // Chat reminders hide the edit button, while the delete button stays visible for every
            // item.
            binding.btnTaskEdit.isVisible = visualState.showEditAction
            binding.btnTaskEdit.setOnClickListener {
                onEditTap(item, bindingAdapterPosition)
            }
            binding.btnTaskDelete.setOnClickListener {
                onDeleteTap(item, bindingAdapterPosition)
            }
            // INVISIBLE rather than GONE keeps the button's layout space. Disabling the button and
            // guarding inside the listener both stop taps on chat reminders.
            binding.btnTaskToggle.visibility = if (visualState.allowLeftAction) View.VISIBLE else View.INVISIBLE
            binding.btnTaskToggle.isEnabled = visualState.allowLeftAction
            binding.btnTaskToggle.setOnClickListener {
                if (visualState.allowLeftAction) onToggleActionTap(item, bindingAdapterPosition)
            }
        }

        /**
         * Builds a rounded-rectangle pill with a 10 dp corner radius and a 1 dp stroke truncated
         * to whole pixels. At density 1.5 that gives a 15 px radius and a 1 px stroke; at 2.75 the
         * stroke is 2 px.
         */
        private fun applyPillStyle(
            view: TextView,
            text: String,
            backgroundColor: String,
            textColor: String,
            strokeColor: String,
        ) {
            view.text = text
            view.setTextColor(Color.parseColor(textColor))
            view.background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                cornerRadius = view.resources.displayMetrics.density * 10f
                setColor(Color.parseColor(backgroundColor))
                setStroke((1f * view.resources.displayMetrics.density).toInt(), Color.parseColor(strokeColor))
            }
        }

        /**
         * Circular background for the action buttons. This string, like every color string in this
         * adapter, must be accepted by Color.parseColor, which throws IllegalArgumentException
         * otherwise.
         */
        private fun oval(color: String): GradientDrawable = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(Color.parseColor(color))
        }
    }

    // View-ready description of one row: colors as strings for Color.parseColor, raw resource ids
    // for icons, a dp elevation, and flags that gate the checkbox, the edit button and the left
    // toggle action.
    private data class VisualState(
        val title: String,
        val assigneeText: String,
        val dateText: String,
        val statusText: String,
        val statusTextColor: String,
        val statusBackgroundColor: String,
        val statusStrokeColor: String,
        val iconRawRes: Int,
        val iconTintColor: String,
        val accentColor: String,
        val cardBackgroundColor: String,
        val cardStrokeColor: String,
        val cardAlpha: Float,
        val cardElevationDp: Float,
        val strikeThrough: Boolean,
        val checkboxEnabled: Boolean,
        val showEditAction: Boolean,
        val allowLeftAction: Boolean,
        val toggleActionRawRes: Int,
        val toggleActionBackgroundColor: String,
    ) {
        companion object {
            fun forTask(task: ReminderTasksRepository.ReminderTaskItem): VisualState {
                val normalizedStatus = task.status?.trim().orEmpty().ifBlank { "todo" }
                // A done task never counts as expired. Any other task counts as expired only if
                // its due value parses to a moment before now.
                val dueExpired = normalizedStatus != "done" && isExpired(task.dueAt)
                val title = task.title.ifBlank { "未命名任务" }
                // A trimmed name gets an @ prefix, so "  ab  " becomes "@ab". A null or
                // whitespace-only name falls back to the fixed placeholder.
                val assignee = task.assigneeName?.trim()?.takeIf { it.isNotEmpty() }?.let { "@$it" } ?: "@待认领"
                val dueAtText = TaskDueAtFormatter.formatForDisplay(task.dueAt)

                return when {
                    // Done tasks are struck through and dimmed. Their toggle action shows the
                    // backward-arrow icon on its own background instead of the checkmark used by
                    // the other task states.
                    normalizedStatus == "done" -> VisualState(
                        title = title,
                        assigneeText = assignee,
                        dateText = dueAtText,
                        statusText = "已完成",
                        statusTextColor = "#34C759",
                        statusBackgroundColor = "#1434C759",
                        statusStrokeColor = "#2634C759",
                        iconRawRes = R.raw.task_checkmark_circle_fill,
                        iconTintColor = "#34C759",
                        accentColor = "#34C759",
                        cardBackgroundColor = "#E6EBF2",
                        cardStrokeColor = "#598E8E93",
                        cardAlpha = 0.92f,
                        cardElevationDp = 2f,
                        strikeThrough = true,
                        checkboxEnabled = true,
                        showEditAction = true,
                        allowLeftAction = true,
                        toggleActionRawRes = R.raw.task_arrow_uturn_backward,
                        toggleActionBackgroundColor = "#FF9500",
                    )
                    // Reached either by a past due date or by an explicit "expired" status, even
                    // if the date is missing.
                    dueExpired || normalizedStatus == "expired" -> VisualState(
                        title = title,
                        assigneeText = assignee,
                        dateText = dueAtText,
                        statusText = "已过期",
                        statusTextColor = "#FF3B30",
                        statusBackgroundColor = "#14FF3B30",
                        statusStrokeColor = "#26FF3B30",
                        iconRawRes = R.raw.task_exclamationmark_circle_fill,
                        iconTintColor = "#FF3B30",
                        accentColor = "#FF3B30",
                        cardBackgroundColor = "#FFF2F2",
                        cardStrokeColor = "#26FF3B30",
                        cardAlpha = 0.85f,
                        cardElevationDp = 3f,
                        strikeThrough = false,
                        checkboxEnabled = true,
                        showEditAction = true,
                        allowLeftAction = true,
                        toggleActionRawRes = R.raw.task_checkmark,
                        toggleActionBackgroundColor = "#34C759",
                    )
                    normalizedStatus == "doing" -> VisualState(
                        title = title,
                        assigneeText = assignee,
                        dateText = dueAtText,
                        statusText = "进行中",
                        statusTextColor = "#0A84FF",
                        statusBackgroundColor = "#140A84FF",
                        statusStrokeColor = "#260A84FF",
                        iconRawRes = R.raw.task_circle_dotted,
                        iconTintColor = "#0A84FF",
                        accentColor = "#0A84FF",
                        cardBackgroundColor = "#F0F2FF",
                        cardStrokeColor = "#260A84FF",
                        cardAlpha = 1f,
                        cardElevationDp = 6f,
                        strikeThrough = false,
                        checkboxEnabled = true,
                        showEditAction = true,
                        allowLeftAction = true,
                        toggleActionRawRes = R.raw.task_checkmark,
                        toggleActionBackgroundColor = "#34C759",
                    )
                    else -> VisualState(
                        title = title,
                        assigneeText = assignee,
                        dateText = dueAtText,
                        statusText = "待办",
                        statusTextColor = "#8E8E93",
                        statusBackgroundColor = "#148E8E93",
                        statusStrokeColor = "#268E8E93",
                        iconRawRes = R.raw.task_circle,
                        iconTintColor = "#C7C7CC",
                        accentColor = "#FF9500",
                        cardBackgroundColor = "#FFFFFF",
                        cardStrokeColor = "#403C3C43",
                        cardAlpha = 1f,
                        cardElevationDp = 6f,
                        strikeThrough = false,
                        checkboxEnabled = true,
                        showEditAction = true,
                        allowLeftAction = true,
                        toggleActionRawRes = R.raw.task_checkmark,
                        toggleActionBackgroundColor = "#34C759",
                    )
                }
            }

            /**
             * All three chat branches disable the checkbox, the edit action and the left action.
             * Only card taps and the right-side delete reach the callbacks for chat rows.
             */
            fun forChat(reminder: ReminderTasksRepository.ChatReminderItem): VisualState {
                // A null or blank status becomes "pending". Only "triggered" and "dismissed" get
                // their own look, and any other value uses the pending look.
                val normalizedStatus = reminder.status?.trim().orEmpty().ifBlank { "pending" }
                val title = chatTitle(reminder)
                val sender = formatChatSender(reminder.messageSenderId)
                // The shown date is the trigger time once it is set, otherwise the scheduled
                // remind time.
                val dateText = TaskDueAtFormatter.formatForDisplay(reminder.triggeredAt ?: reminder.remindAt)
                return when (normalizedStatus) {
                    "triggered" -> VisualState(
                        title = title,
                        assigneeText = sender,
                        dateText = dateText,
                        statusText = "已提醒",
                        statusTextColor = "#FF3B30",
                        statusBackgroundColor = "#14FF3B30",
                        statusStrokeColor = "#26FF3B30",
                        iconRawRes = R.raw.task_exclamationmark_circle_fill,
                        iconTintColor = "#FF3B30",
                        accentColor = "#FF3B30",
                        cardBackgroundColor = "#FFFFFF",
                        cardStrokeColor = "#403C3C43",
                        cardAlpha = 1f,
                        cardElevationDp = 6f,
                        strikeThrough = false,
                        checkboxEnabled = false,
                        showEditAction = false,
                        allowLeftAction = false,
                        toggleActionRawRes = R.raw.task_checkmark,
                        toggleActionBackgroundColor = "#34C759",
                    )
                    "dismissed" -> VisualState(
                        title = title,
                        assigneeText = sender,
                        dateText = dateText,
                        statusText = "已处理",
                        statusTextColor = "#8E8E93",
                        statusBackgroundColor = "#148E8E93",
                        statusStrokeColor = "#268E8E93",
                        iconRawRes = R.raw.task_checkmark_circle,
                        iconTintColor = "#8E8E93",
                        accentColor = "#8E8E93",
                        cardBackgroundColor = "#FFFFFF",
                        cardStrokeColor = "#403C3C43",
                        cardAlpha = 1f,
                        cardElevationDp = 6f,
                        strikeThrough = false,
                        checkboxEnabled = false,
                        showEditAction = false,
                        allowLeftAction = false,
                        toggleActionRawRes = R.raw.task_checkmark,
                        toggleActionBackgroundColor = "#34C759",
                    )
                    else -> VisualState(
                        title = title,
                        assigneeText = sender,
                        dateText = dateText,
                        statusText = "待提醒",
                        statusTextColor = "#FF9500",
                        statusBackgroundColor = "#14FF9500",
                        statusStrokeColor = "#26FF9500",
                        iconRawRes = R.raw.task_circle,
                        iconTintColor = "#C7C7CC",
                        accentColor = "#FF9500",
                        cardBackgroundColor = "#FFFFFF",
                        cardStrokeColor = "#403C3C43",
                        cardAlpha = 1f,
                        cardElevationDp = 6f,
                        strikeThrough = false,
                        checkboxEnabled = false,
                        showEditAction = false,
                        allowLeftAction = false,
                        toggleActionRawRes = R.raw.task_checkmark,
                        toggleActionBackgroundColor = "#34C759",
                    )
                }
            }

            private fun isExpired(value: String?): Boolean {
                // A null or unparseable value yields false, so such a task never shows as expired.
                val date = TaskDueAtFormatter.parseToDate(value) ?: return false
                return date.before(Date())
            }

            private fun chatTitle(reminder: ReminderTasksRepository.ChatReminderItem): String {
                // A preview longer than 80 characters is cut to 80 plus one ellipsis character, so
                // a 100-character preview becomes 81 characters.
                val preview = reminder.messagePreview?.trim().orEmpty()
                if (preview.isNotEmpty()) {
                    return if (preview.length > 80) "${preview.take(80)}…" else preview
                }
                // Without a preview, the title comes from the message type, lowercased so "IMAGE"
                // matches "image". The underscore and hyphen spellings of merged forward share one
                // label, and a null or unknown type gets the generic label.
                val messageType = reminder.messageType?.lowercase().orEmpty()
                return when (messageType) {
                    "image" -> "图片消息提醒"
                    "video" -> "视频消息提醒"
                    "voice" -> "语音消息提醒"
                    "file" -> "文件消息提醒"
                    "location" -> "位置消息提醒"
                    "call" -> "通话消息提醒"
                    "merged_forward" -> "合并转发消息提醒"
                    "merged-forward" -> "合并转发消息提醒"
                    else -> "聊天消息提醒"
                }
            }

            private fun formatChatSender(rawSenderId: String?): String {
                val trimmed = rawSenderId?.trim().orEmpty()
                if (trimmed.isEmpty()) return "未指定"
                // A value judged to be an id is replaced by a fixed prefix plus its first three
                // characters, so "a1b2c3d4e5f6" shows the prefix followed by "a1b". Any other
                // value is shown trimmed.
                if (looksLikeUserId(trimmed)) {
                    return "用户${trimmed.take(3)}"
                }
                return trimmed
            }

            // Long, dashed or long alphanumeric values are treated as raw ids rather than display names.
            private fun looksLikeUserId(value: String): Boolean {
                // The checks run in order. Length 24 or more always counts as an id, and a hyphen
                // with length 8 or more counts as an id. Otherwise any character that is not a
                // letter or digit marks a display name, and pure alphanumerics need 12 or more
                // characters. So "abc-defg" is an id, while "user_name" and "alice" are names.
                if (value.length >= 24) return true
                if (value.contains("-") && value.length >= 8) return true
                if (!value.all { it.isLetterOrDigit() }) return false
                return value.length >= 12
            }
        }
    }

    companion object {
        /**
         * Rows count as the same when stableKey matches, which is the same key openState uses.
         * Contents compare with ==, so a change in any compared field rebinds that row.
         */
        private val DiffCallback = object : DiffUtil.ItemCallback<ReminderListItem>() {
            override fun areItemsTheSame(oldItem: ReminderListItem, newItem: ReminderListItem): Boolean {
                return oldItem.stableKey == newItem.stableKey
            }

            override fun areContentsTheSame(oldItem: ReminderListItem, newItem: ReminderListItem): Boolean {
                return oldItem == newItem
            }
        }
    }
}

/**
 * Rounds to the nearest pixel with the application density: 76 at density 1.5 gives 114.
 */
private val Int.dp: Int
    get() = (this * RenneTroApp.instance.resources.displayMetrics.density + 0.5f).toInt()
