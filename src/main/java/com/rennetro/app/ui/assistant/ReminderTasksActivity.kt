/*
 * Keeps the user's tasks and chat reminders in two in-memory lists and rebuilds the adapter rows
 * from both after every change, tasks first. loadData fills the lists from ReminderTasksRepository
 * on a worker thread and applies the results on the UI thread. Edits, status changes and deletes
 * update taskItems and redraw first, then run a helper action on a worker thread with the
 * pre-change task and its position. Chat reminders are deleted the same way, but are dismissed
 * only after the server answers. The bottom sheets are built in code from the sheet helpers, and
 * ReminderSwipeCallback opens cards through the adapter's openState.
 */
package com.rennetro.app.ui.assistant

import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.DatePicker
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.TimePicker
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.rennetro.app.R
import com.rennetro.app.RenneTroApp
import com.rennetro.app.databinding.ActivityReminderTasksBinding
import com.rennetro.app.ui.assistant.ReminderTasksRepository.ChatReminderItem
import com.rennetro.app.ui.assistant.ReminderTasksRepository.ReminderTaskItem
import java.util.Calendar
import java.util.UUID
import kotlin.concurrent.thread

/**
 * One list of the user's personal tasks, meeting tasks and chat message reminders. Task changes
 * are shown at once and sent in the background; the action classes put the old task back when
 * the server refuses. Every change re-arms the task's local alarm.
 */
class ReminderTasksActivity : AppCompatActivity() {

    companion object {
        /**
         * Adds no focus extras, so a list opened through this intent scrolls to nothing on load.
         */
        fun createIntent(context: Context): Intent = Intent(context, ReminderTasksActivity::class.java)
    }

    /** One row of the status sheet. */
    data class StatusOption(val status: String, val label: String)

    /**
     * What the edit sheet hands to onSave; createPersonalTask and saveTaskEdit copy its fields
     * unchanged into the task.
     */
    data class TaskEditDraft(
        val title: String,
        val assigneeName: String?,
        val assigneeRole: String?,
        val dueAt: String?,
        val status: String
    )

    private lateinit var binding: ActivityReminderTasksBinding
    private lateinit var adapter: ReminderListAdapter
    internal lateinit var repository: ReminderTasksRepository
    internal lateinit var meetingRepository: MeetingDetailRepository

    /**
     * Internal so the helper actions, which are given this activity, can reach it. In the shown
     * code it is changed only on the UI thread, and its order is also the order of the task rows.
     */
    internal val taskItems = mutableListOf<ReminderTaskItem>()
    private val chatItems = mutableListOf<ChatReminderItem>()
    /**
     * Set only on the UI thread, so a pull-to-refresh during a load is ignored, and the spinner
     * that is already showing stays until that load ends.
     */
    private var isLoading = false
    /**
     * Read once by focusPendingTask after the first load; a null scope there matches a task of any
     * scope.
     */
    private var pendingFocusTaskId: String? = null
    private var pendingFocusScope: String? = null

    /**
     * All four options appear in the status sheet, but the edit sheet leaves out "expired".
     */
    private val statusOptions = listOf(
        StatusOption("todo", "待办"),
        StatusOption("doing", "进行中"),
        StatusOption("done", "已完成"),
        StatusOption("expired", "已过期")
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draws behind the status and navigation bars; the insets listener below pads the views so
        // that nothing is hidden.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = ContextCompat.getColor(this, R.color.bg_page)
        window.navigationBarColor = ContextCompat.getColor(this, R.color.bg_page)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        binding = ActivityReminderTasksBinding.inflate(layoutInflater)
        setContentView(binding.root)
        repository = ReminderTasksRepository(this)
        meetingRepository = MeetingDetailRepository(this)
        // The task notification names the task to bring into view once the list has loaded.
        pendingFocusTaskId = intent.getStringExtra("focus_task_id")?.trim()?.takeIf { it.isNotEmpty() }
        // Only narrows the match by id; when it is absent, the first task with that id is focused.
        pendingFocusScope = intent.getStringExtra("focus_task_scope")?.trim()?.takeIf { it.isNotEmpty() }

        // The top bar takes the status bar height and the list takes the navigation bar height.
        // The insets are returned unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.topBar.updatePadding(top = bars.top)
            binding.swipeRefresh.updatePadding(bottom = bars.bottom)
            insets
        }
        binding.btnBack.setOnClickListener { finish() }
        binding.tvTitle.text = getString(R.string.ai_assistant_reminder)
        // A null task with index -1 makes the edit sheet create a personal task instead of editing
        // one.
        binding.btnAdd.setOnClickListener { showTaskEditSheet(null, -1) }
        SvgIconLoader.load(binding.ivEmptyIcon, R.raw.task_tray, Color.parseColor("#C7C7CC"), 36, 36)

        // Chat rows ignore checkbox, edit and toggle taps; for them only card taps and deletes do
        // anything.
        adapter = ReminderListAdapter(
            onCheckboxTap = { item, _ -> if (item is ReminderListItem.Task) showStatusSheet(item.task) },
            onCardTap = { item, _ -> onCardTapped(item) },
            onEditTap = { item, _ -> if (item is ReminderListItem.Task) showTaskEditSheet(item.task, indexOfTask(item.task)) },
            onDeleteTap = { item, _ -> confirmDelete(item) },
            onToggleActionTap = { item, _ -> if (item is ReminderListItem.Task) toggleDone(item.task) }
        )
        binding.recyclerView.layoutManager = LinearLayoutManager(this)
        binding.recyclerView.adapter = adapter
        ItemTouchHelper(ReminderSwipeCallback()).attachToRecyclerView(binding.recyclerView)
        binding.swipeRefresh.setOnRefreshListener { loadData() }
        loadData()
    }

    private fun loadData() {
        if (isLoading) return
        isLoading = true
        binding.swipeRefresh.isRefreshing = true
        thread(name = "reminder-tasks-load") {
            // Both fetches run one after the other on this one thread, and only their results
            // cross to the UI thread.
            val tasksResult = repository.fetchAllReminderTasks()
            // Chat reminders are a second source; when they fail the tasks still show.
            val chatResult = repository.fetchChatReminders()
            // Alarms are synced here on the worker thread, before the UI sees the list.
            tasksResult.onSuccess { tasks ->
                TaskReminderWarmupCoordinator.syncTaskReminders(applicationContext, tasks)
            }
            runOnUiThread {
                isLoading = false
                binding.swipeRefresh.isRefreshing = false
                // On failure the lists are left as they were, so a failed refresh keeps the rows
                // already shown.
                tasksResult.onSuccess { tasks ->
                    taskItems.clear()
                    taskItems.addAll(tasks)
                }
                chatResult.onSuccess { reminders ->
                    chatItems.clear()
                    chatItems.addAll(reminders)
                }
                render()
                // Runs after render, so the task index it finds is also the adapter position,
                // because task rows come before chat rows.
                focusPendingTask()
                // Only a failed task fetch raises an alert; a failed chat fetch keeps the old chat
                // rows without any notice.
                tasksResult.onFailure { showSimpleAlert("加载失败", it.message ?: getString(R.string.network_error)) }
            }
        }
    }

    internal fun render() {
        // Closes any swiped-open card on every redraw, so a card never stays open over a changed
        // list.
        adapter.openState = null
        // For example, with 3 tasks and 2 chats, the chats land at positions 3 and 4.
        val rows = taskItems.map { ReminderListItem.Task(it) } + chatItems.map { ReminderListItem.Chat(it) }
        adapter.submitList(rows)
        binding.emptyView.isVisible = rows.isEmpty()
        binding.tvEmptyTitle.text = "暂无提醒"
        binding.tvEmptyDesc.text = "点击右上角添加个人提醒"
    }

    private fun focusPendingTask() {
        val taskId = pendingFocusTaskId ?: return
        // Cleared before the lookup, so a task that cannot be found is not searched for again on
        // later reloads.
        pendingFocusTaskId = null
        val index = taskItems.indexOfFirst {
            it.id == taskId && (pendingFocusScope == null || it.scope == pendingFocusScope)
        }
        if (index < 0) return
        binding.recyclerView.scrollToPosition(index)
        // Posted so the scroll has been laid out first; if the holder is still missing, the shake
        // is skipped.
        binding.recyclerView.post {
            binding.recyclerView.findViewHolderForAdapterPosition(index)?.itemView?.let { shakeView(it) }
        }
    }

    /**
     * A task is matched by both id and scope, so two tasks that share an id but differ in scope
     * stay distinct. Returns -1 when the task is gone.
     */
    private fun indexOfTask(task: ReminderTaskItem): Int =
        taskItems.indexOfFirst { it.id == task.id && it.scope == task.scope }

    internal fun ensureTaskReminderIfNeeded(task: ReminderTaskItem) {
        TaskReminderWarmupCoordinator.ensureTaskReminderIfNeeded(this, task)
    }

    internal fun showSimpleAlert(title: String, message: String) {
        // A late worker result must not open a dialog on a closing activity.
        if (isFinishing || isDestroyed) return
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("知道了", null)
            .show()
    }

    internal fun shakeView(view: View) {
        // The offsets are raw pixels, not dp, and the 360 ms spans seven moves between eight
        // keyframes.
        ObjectAnimator.ofFloat(view, View.TRANSLATION_X, 0f, 12f, -12f, 8f, -8f, 4f, -4f, 0f)
            .setDuration(360L)
            .start()
    }

    private fun onCardTapped(item: ReminderListItem) {
        when (item) {
            is ReminderListItem.Task -> showTaskEditSheet(item.task, indexOfTask(item.task))
            is ReminderListItem.Chat -> confirmDismissChatReminder(item.reminder)
        }
    }

    /** Swiping right reveals the done or undo action, which flips the task between done and todo. */
    private fun toggleDone(task: ReminderTaskItem) {
        val index = indexOfTask(task)
        if (index < 0) return
        // Any status other than "done", null included, becomes "done".
        applyTaskStatus(task, index, if (task.status == "done") "todo" else "done")
    }

    internal fun applyTaskStatus(task: ReminderTaskItem, index: Int, status: String) {
        // The list may have changed while the sheet was open, so the task is looked up again.
        val currentIndex = indexOfTask(task)
        // getOrNull(-1) is null, so a task that vanished since the tap is dropped without any
        // change.
        val old = taskItems.getOrNull(currentIndex) ?: return
        taskItems[currentIndex] = old.copy(status = status)
        render()
        // The helper gets both the pre-change task and the position it was written to.
        thread(name = "reminder-task-status", block = ApplyTaskStatusAction(status, task, this, old, currentIndex))
    }

    private fun showStatusSheet(task: ReminderTaskItem) {
        val index = indexOfTask(task)
        if (index < 0) return
        val dialog = BottomSheetDialog(this)
        val currentStatus = task.status?.trim().orEmpty().ifBlank { "todo" }
        val container = sheetContainer()
        container.addView(sheetTitle("修改状态"))
        statusOptions.forEach { option ->
            val row = sheetRow(if (option.status == currentStatus) "✓ ${option.label}" else option.label)
            val action = StatusOptionClickAction(dialog, option, currentStatus, this, task, index)
            row.setOnClickListener { action() }
            container.addView(row)
        }
        val cancel = sheetRow("取消")
        val dismiss = SheetDismissAction(dialog)
        cancel.setOnClickListener { dismiss() }
        container.addView(cancel)
        dialog.setContentView(container)
        dialog.show()
    }

    /**
     * Edits a task, or creates a personal task when task is null. The draft comes back through
     * SaveTaskEditAction, which refuses a blank title.
     */
    private fun showTaskEditSheet(task: ReminderTaskItem?, index: Int) {
        // An edit whose task has vanished opens nothing; a create always passes -1 and gets
        // through.
        if (task != null && index < 0) return
        val dialog = BottomSheetDialog(this)
        val container = sheetContainer()
        container.addView(sheetTitle(if (task == null) "新建提醒" else "编辑任务"))
        val titleInput = sheetInput("任务内容", task?.title)
        val assigneeInput = sheetInput("负责人", task?.assigneeName)
        val roleInput = sheetInput("角色", task?.assigneeRole)
        container.addView(titleInput)
        container.addView(assigneeInput)
        container.addView(roleInput)

        // With no parsable due time, the picker starts one hour from now; for example, a sheet
        // opened at 14:20 shows 15:20.
        val dueCalendar = Calendar.getInstance()
        val existingDue = TaskDueAtFormatter.parseToDate(task?.dueAt)
        if (existingDue != null) {
            dueCalendar.time = existingDue
        } else {
            dueCalendar.add(Calendar.HOUR_OF_DAY, 1)
        }
        // The row text comes from updateDueText. The picker changes dueCalendar in place, and the
        // save action reads that same instance.
        val dueText = sheetRow("")
        val updateDueText = UpdateDueTextAction(dueText, dueCalendar)
        updateDueText()
        dueText.setOnClickListener { showDuePicker(dueCalendar, updateDueText) }
        container.addView(dueText)

        val statusGroup = RadioGroup(this).apply { orientation = RadioGroup.HORIZONTAL }
        val currentStatus = task?.status?.trim().orEmpty().ifBlank { "todo" }
        // An expired task matches none of these buttons, so the check below falls back to the
        // first one, 待办.
        statusOptions.filter { it.status != "expired" }.forEach { option ->
            val radio = RadioButton(this).apply {
                id = View.generateViewId()
                text = option.label
                tag = option.status
            }
            statusGroup.addView(radio)
            if (option.status == currentStatus) statusGroup.check(radio.id)
        }
        if (statusGroup.checkedRadioButtonId == View.NO_ID) statusGroup.check(statusGroup.getChildAt(0).id)
        container.addView(statusGroup)

        // Chooses create or edit from whether a task was passed in, when the draft is saved.
        val onSave: (TaskEditDraft) -> Unit = { draft ->
            if (task == null) createPersonalTask(draft) else saveTaskEdit(task, index, draft)
        }
        val save = sheetRow("保存")
        val saveAction = SaveTaskEditAction(titleInput, this, statusGroup, dialog, onSave, assigneeInput, roleInput, dueCalendar)
        save.setOnClickListener { saveAction() }
        val cancel = sheetRow("取消")
        val dismiss = SheetDismissAction(dialog)
        cancel.setOnClickListener { dismiss() }
        container.addView(save)
        container.addView(cancel)
        dialog.setContentView(container)
        dialog.show()
    }

    /**
     * Only 确定 writes to the shared calendar, so cancelling leaves the earlier due time in place.
     */
    private fun showDuePicker(dueCalendar: Calendar, onPicked: () -> Unit) {
        val dialog = BottomSheetDialog(this)
        val container = sheetContainer()
        val datePicker = DatePicker(this).apply {
            updateDate(dueCalendar.get(Calendar.YEAR), dueCalendar.get(Calendar.MONTH), dueCalendar.get(Calendar.DAY_OF_MONTH))
        }
        val timePicker = TimePicker(this).apply {
            setIs24HourView(true)
            hour = dueCalendar.get(Calendar.HOUR_OF_DAY)
            minute = dueCalendar.get(Calendar.MINUTE)
        }
        container.addView(datePicker)
        container.addView(timePicker)
        val confirm = sheetRow("确定")
        confirm.setOnClickListener {
            // Seconds are zeroed so the due time falls on the picked minute; the month is 0-based
            // on both sides.
            dueCalendar.set(datePicker.year, datePicker.month, datePicker.dayOfMonth, timePicker.hour, timePicker.minute, 0)
            dialog.dismiss()
            onPicked()
        }
        val cancel = sheetRow("取消")
        val cancelAction = PickerCancelAction(dialog)
        cancel.setOnClickListener { cancelAction() }
        container.addView(confirm)
        container.addView(cancel)
        dialog.setContentView(container)
        dialog.show()
    }

    private fun saveTaskEdit(old: ReminderTaskItem, index: Int, draft: TaskEditDraft) {
        // The list may have changed while the sheet was open, so the task is looked up again.
        val currentIndex = indexOfTask(old)
        if (currentIndex < 0) return
        // The id, scope, meeting fields and timestamps carry over from the old task; only what the
        // sheet edits is replaced.
        val updated = old.copy(
            title = draft.title,
            assigneeName = draft.assigneeName,
            assigneeRole = draft.assigneeRole,
            dueAt = draft.dueAt,
            status = draft.status
        )
        taskItems[currentIndex] = updated
        render()
        thread(name = "reminder-task-update", block = UpdateTaskAction(old, this, draft, updated, currentIndex))
    }

    /** The new task shows at once under a temporary id, which the server's id then replaces. */
    private fun createPersonalTask(draft: TaskEditDraft) {
        // The "local-" prefix keeps the temporary id apart from the ids the server gives.
        val tempId = "local-${UUID.randomUUID()}"
        val placeholder = ReminderTaskItem(
            id = tempId,
            scope = "personal",
            meetingId = null,
            meetingTitle = null,
            title = draft.title,
            status = draft.status,
            source = "manual",
            assigneeName = draft.assigneeName,
            assigneeRole = draft.assigneeRole,
            dueAt = draft.dueAt,
            createdAt = null,
            updatedAt = null
        )
        // New tasks go to the top, the same place the created task is put if its placeholder is
        // gone.
        taskItems.add(0, placeholder)
        render()
        thread(name = "reminder-task-create") {
            val result = repository.createPersonalReminderTask(
                title = draft.title,
                assigneeName = draft.assigneeName,
                assigneeRole = draft.assigneeRole,
                dueAt = draft.dueAt,
                status = draft.status
            )
            runOnUiThread {
                // Looked up again on the UI thread because a reload may have replaced the list and
                // removed the placeholder. Then success inserts the created task at the top, and
                // failure has nothing to remove.
                val index = taskItems.indexOfFirst(TempIdTaskMatcher(tempId))
                result.onSuccess { created ->
                    if (index >= 0) taskItems[index] = created else taskItems.add(0, created)
                    // Arms the alarm only for the server's task, never for the placeholder.
                    ensureTaskReminderIfNeeded(created)
                    render()
                }.onFailure { error ->
                    if (index >= 0) taskItems.removeAt(index)
                    render()
                    showSimpleAlert("添加失败", error.message ?: "添加失败")
                }
            }
        }
    }

    private fun confirmDelete(item: ReminderListItem) {
        // A chat reminder with no preview shows empty quotes in the message.
        val title = when (item) {
            is ReminderListItem.Task -> item.task.title
            is ReminderListItem.Chat -> item.reminder.messagePreview.orEmpty()
        }
        AlertDialog.Builder(this)
            .setTitle("删除提醒")
            .setMessage("确定删除“$title”吗？")
            .setNegativeButton("取消") { _, _ -> adapter.openState = null }
            .setPositiveButton("删除") { _, _ ->
                when (item) {
                    is ReminderListItem.Task -> deleteTask(item.task)
                    is ReminderListItem.Chat -> deleteChatReminder(item.reminder)
                }
            }
            .show()
    }

    private fun deleteTask(task: ReminderTaskItem) {
        val index = indexOfTask(task)
        if (index < 0) return
        taskItems.removeAt(index)
        render()
        thread(name = "reminder-task-delete", block = ConfirmDeleteTaskAction(task, this, index))
    }

    private fun deleteChatReminder(reminder: ChatReminderItem) {
        // Chat reminders are matched by id alone.
        val index = chatItems.indexOfFirst { it.id == reminder.id }
        if (index < 0) return
        chatItems.removeAt(index)
        render()
        thread(name = "reminder-chat-delete") {
            val result = repository.deleteChatReminder(reminder.id)
            runOnUiThread {
                result.onFailure { error ->
                    chatItems.add(index.coerceAtMost(chatItems.size), reminder)
                    render()
                    showSimpleAlert("删除失败", error.message ?: "删除失败")
                }
            }
        }
    }

    private fun confirmDismissChatReminder(reminder: ChatReminderItem) {
        // Tapping a reminder that is already dismissed does nothing.
        if (reminder.status == "dismissed") return
        AlertDialog.Builder(this)
            .setTitle("消息提醒")
            .setMessage(reminder.messagePreview.orEmpty().ifBlank { "标记为已处理？" })
            .setNegativeButton("取消", null)
            .setPositiveButton("标记已处理") { _, _ -> dismissChatReminder(reminder) }
            .show()
    }

    private fun dismissChatReminder(reminder: ChatReminderItem) {
        // Unlike deletes, the row changes only after the server answers, so a failure needs no
        // restore.
        thread(name = "reminder-chat-dismiss") {
            val result = repository.updateChatReminderStatus(reminder.id, "dismissed")
            runOnUiThread {
                result.onSuccess { updated ->
                    val index = chatItems.indexOfFirst { it.id == reminder.id }
                    // When the server returns no item, the local copy is marked dismissed instead.
                    if (index >= 0) chatItems[index] = updated ?: reminder.copy(status = "dismissed")
                    render()
                }.onFailure { error ->
                    showSimpleAlert("更新失败", error.message ?: "更新失败")
                }
            }
        }
    }

    private fun sheetContainer(): LinearLayout = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        // Padding in dp, converted with the file's Int.dp extension.
        setPadding(20.dp, 16.dp, 20.dp, 24.dp)
        setBackgroundColor(getColor(R.color.bg_white))
    }

    private fun sheetTitle(text: String): TextView = TextView(this).apply {
        this.text = text
        textSize = 17f
        setTextColor(getColor(R.color.text_primary))
        gravity = Gravity.CENTER
        setPadding(0, 0, 0, 12.dp)
    }

    private fun sheetRow(text: String): TextView = TextView(this).apply {
        this.text = text
        textSize = 16f
        setTextColor(getColor(R.color.text_primary))
        gravity = Gravity.CENTER
        // Keeps each tappable row at least 48 dp high.
        minHeight = 48.dp
    }

    private fun sheetInput(hint: String, value: String?): EditText = EditText(this).apply {
        this.hint = hint
        // A single-line text field.
        inputType = InputType.TYPE_CLASS_TEXT
        setText(value.orEmpty())
    }

    /**
     * Swiping left opens the edit and delete buttons, swiping right the done or undo button. The
     * card is then drawn open by the adapter from its openState.
     */
    private inner class ReminderSwipeCallback : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT) {
        /**
         * Rows cannot be dragged to reorder; only swipes are handled.
         */
        override fun onMove(
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            target: RecyclerView.ViewHolder
        ): Boolean = false

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            // Maps to currentList; NO_POSITION is -1, and getOrNull returns null for it, so the
            // swipe is ignored.
            val position = viewHolder.bindingAdapterPosition
            val item = adapter.currentList.getOrNull(position) ?: return
            // Swiping left shows the buttons on the right side, and swiping right shows the one on
            // the left.
            val side = if (direction == ItemTouchHelper.LEFT) {
                ReminderListAdapter.OpenSide.RIGHT
            } else {
                ReminderListAdapter.OpenSide.LEFT
            }
            val current = adapter.openState
            // Swiping an open card again closes it, and swiping another card moves the open state
            // to that card, so at most one card is open.
            adapter.openState = if (current?.stableKey == item.stableKey) {
                null
            } else {
                ReminderListAdapter.OpenState(item.stableKey, side)
            }
            // Rebinds the row so the adapter draws it from the new openState.
            adapter.notifyItemChanged(position)
        }

        override fun onChildDraw(
            c: Canvas,
            recyclerView: RecyclerView,
            viewHolder: RecyclerView.ViewHolder,
            dX: Float,
            dY: Float,
            actionState: Int,
            isCurrentlyActive: Boolean
        ) {
            // Only the card surface follows the finger; the action buttons stay in place below it.
            val surface = viewHolder.itemView.findViewById<View>(R.id.cardSurface)
            // Stops the card at 120 dp to the left and 76 dp to the right; at density 2 that is
            // -240 to 152 pixels.
            surface.translationX = dX.coerceIn(-120.dp.toFloat(), 76.dp.toFloat())
        }

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            val position = viewHolder.bindingAdapterPosition
            // After the gesture ends the row is rebound, so the card settles to the state the
            // adapter holds.
            if (position != RecyclerView.NO_POSITION) adapter.notifyItemChanged(position)
        }

        /**
         * Dragging 15% of the row width counts as a swipe.
         */
        override fun getSwipeThreshold(viewHolder: RecyclerView.ViewHolder): Float = 0.15f
    }
}

/**
 * Converts dp to pixels, rounding to nearest. For example, 3 at density 1.5 gives 4.5 + 0.5, which
 * is 5.
 */
private val Int.dp: Int
    get() = (this * RenneTroApp.instance.resources.displayMetrics.density + 0.5f).toInt()
