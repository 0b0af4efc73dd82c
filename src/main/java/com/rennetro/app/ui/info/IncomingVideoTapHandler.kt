/*
 * Handles a tap on an incoming video row by opening the video preview, adding the message id and
 * chat details read from the hosting activity's launch intent.
 */
package com.rennetro.app.ui.info

import android.view.View
import androidx.appcompat.app.AppCompatActivity

internal class IncomingVideoTapHandler(
    private val item: FriendChatTimelineRow.IncomingVideo
) : (View) -> Unit {
    override fun invoke(view: View) {
        view.context.startActivity(
            ChatVideoPreviewActivity.createIntent(view.context, item.payload).apply {
                // The preview factory takes only the payload, so the message id is attached here
                // as a separate extra.
                putExtra("extra_msg_id", item.id)
                (view.context as? AppCompatActivity)
                    ?.intent
                    ?.getStringExtra("extra_friend_id")
                    ?.let { putExtra("extra_friend_id", it) }
                (view.context as? AppCompatActivity)
                    ?.intent
                    ?.getStringExtra("extra_title")
                    ?.let { putExtra("extra_friend_title", it) }
                (view.context as? AppCompatActivity)
                    ?.intent
                    ?.getStringExtra("extra_conversation_id")
                    ?.let { putExtra("extra_conversation_id", it) }
                // Friend id, title (renamed to "extra_friend_title") and conversation id are each
                // copied only when present on an AppCompatActivity's intent; this flag marks the
                // video as received.
                putExtra("extra_is_outgoing", false)
            }
        )
    }
}
