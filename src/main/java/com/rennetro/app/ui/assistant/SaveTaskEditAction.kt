/*
 * Collects the task edit sheet's fields into a TaskEditDraft and passes it to onSave. A blank
 * title keeps the sheet open, refocuses the title field and shakes it. Otherwise the sheet is
 * dismissed first and onSave receives the draft.
 */
package com.rennetro.app.ui.assistant

import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.rennetro.app.ui.assistant.ReminderTasksActivity.TaskEditDraft

import java.util.Calendar

internal class SaveTaskEditAction(
    private val titleInput: EditText,
    private val activity: ReminderTasksActivity,
    private val statusGroup: RadioGroup,
    private val dialog: BottomSheetDialog,
    private val onSave: (TaskEditDraft) -> Unit,
    private val assigneeInput: EditText,
    private val roleInput: EditText,
    private val dueCalendar: Calendar
) : () -> Unit {
    override fun invoke() {
        // A null text or a title of only spaces trims to blank and stops the save.
        val title = titleInput.text?.toString()?.trim().orEmpty()
        if (title.isBlank()) {
            titleInput.requestFocus()
            activity.shakeView(titleInput)
            return
        }
        val checked = statusGroup.findViewById<RadioButton>(statusGroup.checkedRadioButtonId)
        dialog.dismiss()
        // Blank assignee name and role become null rather than empty strings. The due time is
        // dueCalendar formatted for the API.
        onSave(
            TaskEditDraft(
                title = title,
                assigneeName = assigneeInput.text?.toString()?.trim().orEmpty().ifBlank { null },
                assigneeRole = roleInput.text?.toString()?.trim().orEmpty().ifBlank { null },
                dueAt = TaskDueAtFormatter.formatForApi(dueCalendar),
                status = checked?.tag?.toString().orEmpty().ifBlank { "todo" }
            )
        )
    }
}
