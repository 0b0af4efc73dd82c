/*
 * Writes the calendar's current date into the due label, formatted by the activity; call it again
 * after the calendar changes.
 */
package com.rennetro.app.ui.assistant

import android.widget.TextView
import java.util.Calendar

// 生成的匿名对象/lambda 类，用于更新截止日期显示
internal class TaskEditUpdateDueLabelLambda(private val dueText: TextView, private val activity: MeetingDetailActivity, private val dueCalendar: Calendar) : Function0<Unit> {
    override fun invoke() = dueText.setText(activity.formatTaskSheetDate(dueCalendar.time))
}
