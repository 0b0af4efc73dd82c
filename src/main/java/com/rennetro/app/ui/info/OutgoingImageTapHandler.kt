/*
 * Handles a tap on an outgoing image row by opening the image preview for this message, passing
 * along chat details taken from the hosting activity's launch intent.
 */
package com.rennetro.app.ui.info

import android.view.View
import androidx.appcompat.app.AppCompatActivity

internal class OutgoingImageTapHandler(
    private val item: FriendChatTimelineRow.OutgoingImage
) : (View) -> Unit {
    override fun invoke(view: View) {
        // Each of the three extras is copied only if the context is an AppCompatActivity and its
        // intent holds that key; the activity's "extra_title" is stored under
        // "extra_friend_title".
        view.context.startActivity(
            ChatImagePreviewActivity.createIntent(view.context, item.id, item.payload).apply {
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
                // Marks the image as sent by the user.
                putExtra("extra_is_outgoing", true)
            }
        )
    }
}
