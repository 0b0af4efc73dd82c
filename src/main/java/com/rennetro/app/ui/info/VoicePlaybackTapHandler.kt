/*
 * Handles a tap on a voice message by calling toggle on the single playback controller held by
 * FriendChatTimelineAdapter, passing the message's stable id and payload along with this row's
 * icon and waveform views.
 */
package com.rennetro.app.ui.info

import android.view.View
import android.widget.ImageView

internal class VoicePlaybackTapHandler(
    private val stableId: String,
    private val payload: FriendChatMediaModels.VoicePayload,
    private val iconView: ImageView,
    private val waveformView: ChatVoiceWaveformView
) : (View) -> Unit {
    override fun invoke(view: View) {
        // The tapped view itself is ignored; only the values captured at construction reach the
        // controller.
        FriendChatTimelineAdapter.voicePlaybackController.toggle(
            stableId,
            payload,
            iconView,
            waveformView
        )
    }
}
