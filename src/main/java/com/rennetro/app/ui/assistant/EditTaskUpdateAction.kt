package com.rennetro.app.ui.assistant

import android.util.Log
import android.widget.Toast

internal class EditTaskUpdateAction(
    private val activity: MeetingDetailActivity,
    private val mid: String,
    private val taskId: String,
    private val draft: MeetingDetailActivity.TaskEditDraft,
    private val old: MeetingDetailRepository.MeetingTaskItem
) : () -> Unit {
    override fun invoke() {
        val result = activity.repository.updateMeetingTask(
            meetingId = mid,
            taskId = taskId,
            title = draft.title,
            assigneeName = draft.assigneeName,
            assigneeRole = draft.assigneeRole,
            dueAt = draft.dueAt,
            status = draft.status
        )
        // The outcome is logged, and a failure puts the task back as it was, as a failed status
        // change does. A null dueAt prints as the word null.
        Log.d(
            "MeetingDetailActivity",
            "editTaskUpdateResult taskId=$taskId dueAt=${draft.dueAt ?: "null"} success=${result.isSuccess}"
        )
        activity.runOnUiThread {
            result.onFailure { error ->
                val current = activity.taskItems.indexOfFirst(TaskIdMatcher(old))
                if (current >= 0) activity.taskItems[current] = old
                if (activity.selectedTab == 3) activity.bindSelectedTabContent()
                Toast.makeText(activity, error.message ?: "更新失败", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
