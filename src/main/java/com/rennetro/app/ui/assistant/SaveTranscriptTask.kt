/*
 * Saves transcript segments for the current meeting. On the UI thread it clears the transcribing
 * flag and refreshes action availability before the outcome is checked, so both happen on success
 * and on failure.
 */
package com.rennetro.app.ui.assistant

import android.widget.Toast

internal class SaveTranscriptTask(
    private val activity: MeetingDetailActivity,
    private val segments: List<MeetingDetailRepository.TranscriptSegmentItem>
) : () -> Unit {
    override fun invoke() {
        val result = activity.repository.saveMeetingTranscript(activity.meetingId, segments)
        activity.runOnUiThread {
            activity.isTranscribing = false
            activity.updateActionAvailability()
            result.onSuccess {
                // If no detail is loaded yet, an empty payload is built so the saved segments
                // still show. The view then switches to tab 1.
                activity.currentDetail = (activity.currentDetail
                    ?: MeetingDetailRepository.MeetingDetailPayload(null, emptyList(), null, emptyList()))
                    .copy(transcript = segments)
                activity.selectedTab = 1
                activity.updateTabUi()
                activity.bindSelectedTabContent()
            }
            result.onFailure { error ->
                Toast.makeText(activity, error.message ?: "保存转录失败", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
