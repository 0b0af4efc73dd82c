/*
 * On confirm, reads the task edit sheet's inputs and either rejects a blank title or closes the
 * sheet and passes a TaskEditDraft to onSave.
 */
package com.rennetro.app.ui.assistant

import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.util.Calendar

// 生成的匿名对象/lambda 类，用于点击确认时收集用户输入并回调保存
internal class TaskEditConfirmLambda(private val titleInput: EditText, private val activity: MeetingDetailActivity, private val statusGroup: RadioGroup, private val dialog: BottomSheetDialog, private val onSave: (MeetingDetailActivity.TaskEditDraft) -> Unit, private val assigneeInput: EditText, private val roleInput: EditText, private val dueCalendar: Calendar) : Function0<Unit> {

    override fun invoke() {
        val title = titleInput.text?.toString()?.trim().orEmpty()
        // A blank title keeps the sheet open, focuses and shakes the field, and saves nothing.
        if (title.isBlank()) { titleInput.requestFocus(); activity.shakeView(titleInput); return }
        val selectedStatus = statusGroup.findViewById<RadioButton>(statusGroup.checkedRadioButtonId)?.tag?.toString().orEmpty().ifBlank { "todo" }
        dialog.dismiss()
        // A blank assignee or role becomes null.
        onSave(MeetingDetailActivity.TaskEditDraft(title, assigneeInput.text?.toString()?.trim()?.takeIf { it.isNotBlank() }, roleInput.text?.toString()?.trim()?.takeIf { it.isNotBlank() }, TaskDueAtFormatter.formatForApi(dueCalendar), selectedStatus))
    }
}
