/*
 * Refreshes the due-date label by formatting dueCalendar for the API and then converting that
 * string for display, so the label follows the value a save would send.
 */
package com.rennetro.app.ui.assistant

import android.widget.TextView

import java.util.Calendar

internal class UpdateDueTextAction(
    private val dueText: TextView,
    private val dueCalendar: Calendar
) : () -> Unit {
    override fun invoke() {
        dueText.text = TaskDueAtFormatter.formatForDisplay(TaskDueAtFormatter.formatForApi(dueCalendar))
    }
}
