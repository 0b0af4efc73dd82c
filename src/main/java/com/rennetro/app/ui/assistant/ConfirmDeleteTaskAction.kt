/*
 * Deletes a task on the backend and reacts to the result on the UI thread. A failure puts the task
 * back into the list, and a success cancels its scheduled reminder.
 */
package com.rennetro.app.ui.assistant

import com.rennetro.app.ui.assistant.ReminderTasksRepository.ReminderTaskItem

internal class ConfirmDeleteTaskAction(
    private val task: ReminderTaskItem,
    private val activity: ReminderTasksActivity,
    private val removedIndex: Int
) : () -> Unit {
    override fun invoke() {
        val result: Result<Boolean> = if (task.scope == "personal") {
            activity.repository.deletePersonalReminderTask(task.id)
        } else {
            val meetingId = task.meetingId.orEmpty()
            if (meetingId.isBlank()) {
                Result.failure(IllegalStateException("缺少会议 ID"))
            } else {
                activity.meetingRepository.deleteMeetingTask(meetingId, task.id)
            }
        }

        activity.runOnUiThread {
            // The index is clamped to the current size, so with removedIndex 5 and 3 items the
            // task is appended at position 3.
            result.onFailure { error ->
                activity.taskItems.add(removedIndex.coerceAtMost(activity.taskItems.size), task)
                activity.render()
                activity.showSimpleAlert("删除失败", error.message ?: "删除失败")
            }

            result.onSuccess {
                // The reminder is cancelled only after a confirmed delete, so a failed delete
                // keeps it.
                TaskReminderScheduler.cancel(activity, TaskReminderScheduler.reminderIdFor(task))
            }
        }
    }
}
