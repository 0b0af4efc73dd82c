/*
 * Sends an edited task's title, assignee name, role, due time and status to the backend. Personal
 * tasks go through the reminder repository and other scopes through the meeting repository. The
 * result is applied on the UI thread: success stores the new item and failure restores old with an
 * alert.
 */
package com.rennetro.app.ui.assistant

import com.rennetro.app.ui.assistant.ReminderTasksActivity.TaskEditDraft
import com.rennetro.app.ui.assistant.ReminderTasksRepository.ReminderTaskItem

/**
 * Pushes an edited draft to the backend. The outcome is written back where the task sits in the
 * list when the callback runs; a task no longer listed is left out.
 */
internal class UpdateTaskAction(
    private val old: ReminderTaskItem,
    private val activity: ReminderTasksActivity,
    private val draft: TaskEditDraft,
    private val updated: ReminderTaskItem,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        // Personal tasks take the item the server returns, and all five draft fields are passed,
        // nulls included.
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
            // A missing meeting ID fails locally before any request and rolls back like a server
            // error.
            val meetingId = old.meetingId.orEmpty()
            if (meetingId.isBlank()) {
                Result.failure(IllegalStateException("缺少会议 ID"))
            } else {
                // Whatever the meeting call returns is replaced by updated, so the list shows the
                // locally built item rather than server data.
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
            // Matching on id and scope, instead of a stored position, still finds the right row if
            // rows were added or removed while the request ran.
            val current = activity.taskItems.indexOfFirst { it.id == old.id && it.scope == old.scope }
            result
                .onSuccess { remoteTask ->
                    if (current >= 0) activity.taskItems[current] = remoteTask
                    // The reminder check and the redraw run even when current is -1 and no row was
                    // written.
                    activity.ensureTaskReminderIfNeeded(remoteTask)
                    activity.render()
                }
                .onFailure { error ->
                    if (current >= 0) activity.taskItems[current] = old
                    // The reminder is re-checked against old so that it matches the restored
                    // entry.
                    activity.ensureTaskReminderIfNeeded(old)
                    activity.render()
                    // When the error carries no message, the alert body repeats the title text.
                    activity.showSimpleAlert("更新失败", error.message ?: "更新失败")
                }
        }
    }
}
