/*
 * Applies an edited task draft by building an updated copy of the original task and writing it
 * back into the activity's task list. It redraws the content only when tab 3 is selected, then
 * sends the change on a background thread. The local list always changes before the network update
 * starts.
 */
package com.rennetro.app.ui.assistant

import android.util.Log
import kotlin.concurrent.thread

// 生成的匿名对象/lambda 类，用于保存编辑后的任务
internal class EditTaskSaveLambda(private val index: Int, private val task: MeetingDetailRepository.MeetingTaskItem, private val activity: MeetingDetailActivity) : Function1<MeetingDetailActivity.TaskEditDraft, Unit> {

    override fun invoke(draft: MeetingDetailActivity.TaskEditDraft) {
        Log.d("MeetingDetailActivity", "editTaskSave index=$index taskId=${task.id ?: "null"} oldDueAt=${task.dueAt ?: "null"} newDueAt=${draft.dueAt ?: "null"}")
        val updated = task.copy(assigneeName = draft.assigneeName, assigneeRole = draft.assigneeRole, dueAt = draft.dueAt, title = draft.title, status = draft.status)
        // The list may have changed while the sheet was open, so the task is looked up again.
        val current = activity.taskItems.indexOf(task)
        // If the original task is no longer in the list, nothing is changed locally or sent.
        if (current < 0) return
        activity.taskItems[current] = activity.mergeTaskPreferLocalDisplay(task, updated)
        if (activity.selectedTab == 3) activity.bindSelectedTabContent()
        // 异步提交更新
        val taskId = task.id?.trim().orEmpty()
        val meetingId = activity.meetingId.trim()
        // The update is sent only when both ids are non-blank after trimming, so a null task id
        // skips it.
        if (taskId.isNotBlank() && meetingId.isNotBlank()) thread(name = "meeting-task-update", block = EditTaskUpdateAction(activity, meetingId, taskId, draft, task))
    }
}
