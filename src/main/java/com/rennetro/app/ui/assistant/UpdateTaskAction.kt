package com.rennetro.app.ui.assistant

import com.rennetro.app.ui.assistant.ReminderTasksActivity.TaskEditDraft
import com.rennetro.app.ui.assistant.ReminderTasksRepository.ReminderTaskItem

/**
 * Pushes an edited draft to the backend. The outcome is written back at index, so that position
 * must still hold this task when the callback runs.
 */
internal class UpdateTaskAction(
    private val old: ReminderTaskItem,
    private val activity: ReminderTasksActivity,
    private val draft: TaskEditDraft,
    private val updated: ReminderTaskItem,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        // Personal tasks use the item the server returns.
        val result: Result<ReminderTaskItem> = if (old.scope == "personal") {
            activity.repository.updatePersonalReminderTask(
                taskId = old.id,
                title = draft.title,
                assigneeName = draft.assigneeName,
                assigneeRole = draft.assigneeRole,
                dueAt = draft.dueAt,
                status = draft.status
            )
        } else {
            val meetingId = old.meetingId.orEmpty()
            if (meetingId.isBlank()) {
                Result.failure(IllegalStateException("缺少会议 ID"))
            } else {
                // The meeting response is discarded and the locally built updated item is shown
                // instead.
                activity.meetingRepository.updateMeetingTask(
                    meetingId = meetingId,
                    taskId = old.id,
                    title = draft.title,
                    assigneeName = draft.assigneeName,
                    assigneeRole = draft.assigneeRole,
                    dueAt = draft.dueAt,
                    status = draft.status
                ).map { updated }
            }
        }
        activity.runOnUiThread {
            result
                .onSuccess { remoteTask ->
                    activity.taskItems[index] = remoteTask
                    activity.ensureTaskReminderIfNeeded(remoteTask)
                    activity.render()
                }
                .onFailure { error ->
                    activity.taskItems[index] = old
                    activity.ensureTaskReminderIfNeeded(old)
                    activity.render()
                    activity.showSimpleAlert("更新失败", error.message ?: "更新失败")
                }
        }
    }
}
