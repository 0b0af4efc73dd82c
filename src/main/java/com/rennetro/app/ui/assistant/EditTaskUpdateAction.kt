package com.rennetro.app.ui.assistant

import android.util.Log

internal class EditTaskUpdateAction(
    private val activity: MeetingDetailActivity,
    private val mid: String,
    private val taskId: String,
    private val draft: MeetingDetailActivity.TaskEditDraft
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
        // The outcome is only logged, and a failure leaves the screen untouched. A null dueAt
        // prints as the word null.
        Log.d(
            "MeetingDetailActivity",
            "editTaskUpdateResult taskId=$taskId dueAt=${draft.dueAt ?: "null"} success=${result.isSuccess}"
        )
    }
}
