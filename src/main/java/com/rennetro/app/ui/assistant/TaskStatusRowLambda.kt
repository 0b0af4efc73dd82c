package com.rennetro.app.ui.assistant

import com.google.android.material.bottomsheet.BottomSheetDialog

// 生成的匿名对象/lambda 类，用于状态行点击
internal class TaskStatusRowLambda(private val dialog: BottomSheetDialog, private val option: MeetingDetailActivity.TaskStatusOption, private val currentStatus: String, private val activity: MeetingDetailActivity, private val index: Int) : Function0<Unit> {
    // The task the sheet was opened for; the list may change while the sheet is open.
    private val task = activity.taskItems.getOrNull(index)

    override fun invoke() {
        dialog.dismiss()
        // Picking the current status only closes the sheet. applyTaskStatus runs only when the
        // status changes.
        if (option.status != currentStatus) activity.applyTaskStatus(activity.taskItems.indexOfFirst { it == task }, option.status)
    }
}
