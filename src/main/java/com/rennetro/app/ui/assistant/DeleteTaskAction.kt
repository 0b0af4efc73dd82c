/*
 * Deletes one task of a meeting via the activity's repository and discards whatever it returns.
 */
package com.rennetro.app.ui.assistant

internal class DeleteTaskAction(
    private val activity: MeetingDetailActivity,
    private val mid: String,
    private val taskId: String
) : () -> Unit {
    override fun invoke() {
        activity.repository.deleteMeetingTask(mid, taskId)
    }
}
