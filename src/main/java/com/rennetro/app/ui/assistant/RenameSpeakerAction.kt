/*
 * Renames the transcript speaker given by speakerKey through the repository. On failure, on the UI
 * thread, the payload passed as previous becomes currentDetail again, the transcript is rebound
 * and the error is shown as a toast.
 */
package com.rennetro.app.ui.assistant

import android.widget.Toast

internal class RenameSpeakerAction(
    private val activity: MeetingDetailActivity,
    private val speakerKey: String,
    private val newName: String,
    private val previous: MeetingDetailRepository.MeetingDetailPayload
) : () -> Unit {
    override fun invoke() {
        val result = activity.repository.updateTranscriptSpeaker(activity.meetingId, speakerKey, newName)
        activity.runOnUiThread {
            result.onFailure { error ->
                activity.currentDetail = previous
                activity.bindTranscriptContent()
                Toast.makeText(activity, error.message ?: "修改失败", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
