/*
 * Saves the given minutes markdown for the activity's current meeting and discards any result.
 */
package com.rennetro.app.ui.assistant

internal class SaveMinutesAction(
    private val activity: MeetingDetailActivity,
    private val markdown: String
) : () -> Unit {
    override fun invoke() {
        activity.repository.saveMeetingMinutes(activity.meetingId, markdown)
    }
}
