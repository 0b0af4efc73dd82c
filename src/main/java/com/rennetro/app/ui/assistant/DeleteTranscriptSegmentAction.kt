/*
 * Deletes one transcript segment by its external id and then, on the UI thread, handles only
 * failure: the payload passed in as previous becomes currentDetail again, the transcript is
 * rebound and the error message is shown as a toast.
 */
package com.rennetro.app.ui.assistant

import android.widget.Toast

internal class DeleteTranscriptSegmentAction(
    private val activity: MeetingDetailActivity,
    private val externalId: String,
    private val previous: MeetingDetailRepository.MeetingDetailPayload
) : () -> Unit {
    override fun invoke() {
        val result = activity.repository.deleteTranscriptSegment(activity.meetingId, externalId)
        activity.runOnUiThread {
            result.onFailure { error ->
                activity.currentDetail = previous
                activity.bindTranscriptContent()
                Toast.makeText(activity, error.message ?: "删除失败", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
