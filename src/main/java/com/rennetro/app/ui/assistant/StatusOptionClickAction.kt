/*
 * Handles a tap on one status option: the sheet always closes, and applyTaskStatus runs only when
 * the chosen status differs from currentStatus, so picking the current status sends nothing.
 */
package com.rennetro.app.ui.assistant

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.rennetro.app.ui.assistant.ReminderTasksActivity.StatusOption
import com.rennetro.app.ui.assistant.ReminderTasksRepository.ReminderTaskItem

internal class StatusOptionClickAction(
    private val dialog: BottomSheetDialog,
    private val option: StatusOption,
    private val currentStatus: String,
    private val activity: ReminderTasksActivity,
    private val task: ReminderTaskItem,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        dialog.dismiss()
        if (option.status != currentStatus) {
            activity.applyTaskStatus(task, index, option.status)
        }
    }
}
