/*
 * Sends one task's status change to the backend and then applies the outcome to the on-screen
 * list. Personal tasks go through the reminder repository, and all other scopes go through the
 * meeting repository keyed by the task's meeting ID. The repository call runs on whatever thread
 * calls invoke. Only the list write, the reminder check, rendering and the alert are posted to the
 * UI thread.
 */
package com.rennetro.app.ui.assistant

import com.rennetro.app.ui.assistant.ReminderTasksRepository.ReminderTaskItem

internal class ApplyTaskStatusAction(
    private val newStatus: String,
    private val task: ReminderTaskItem,
    private val activity: ReminderTasksActivity,
    private val old: ReminderTaskItem,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        // "expired" is sent as "done"
        val statusToSend = when (newStatus) {
            "expired" -> "done"
            else -> newStatus
        }

        // For a personal task, the item returned by the repository becomes the new list entry.
        val result: Result<ReminderTaskItem> = if (task.scope == "personal") {
            activity.repository.updatePersonalReminderTask(taskId = task.id, status = statusToSend)
        } else {
            // A non-personal task with no meeting ID fails here without a request and then follows
            // the same rollback path as a server error.
            val meetingId = task.meetingId.orEmpty()
            if (meetingId.isBlank()) {
                Result.failure(IllegalStateException("缺少会议 ID"))
            } else {
                // The meeting call's own value is dropped, and success yields old with newStatus,
                // so a task set to expired is sent as done but still shows as expired.
                activity.meetingRepository.updateMeetingTask(meetingId, task.id, status = statusToSend)
                    .map { old.copy(status = newStatus) }
            }
        }

        activity.runOnUiThread {
            // The list may have changed while the request ran, so the task is looked up again.
            val current = activity.taskItems.indexOfFirst { it.id == task.id && it.scope == task.scope }
            // If the task has left the list meanwhile, current is -1 and no row is written, but
            // the reminder check and the redraw still run.
            result
                .onSuccess { updated ->
                    if (current >= 0) activity.taskItems[current] = updated
                    activity.ensureTaskReminderIfNeeded(updated)
                    activity.render()
                }
                .onFailure { error ->
                    if (current >= 0) activity.taskItems[current] = old
                    activity.ensureTaskReminderIfNeeded(old)
                    activity.render()
                    // When the error has no message, the alert body reuses the title text.
                    activity.showSimpleAlert("更新失败", error.message ?: "更新失败")
                }
        }
    }
}
