/*
 * Handles a tap on an outgoing file row by building a file-preview intent from the row's id and
 * payload, logging the file's details, then starting the preview from the tapped view's context.
 */
package com.rennetro.app.ui.info

import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity

internal class OutgoingFileTapHandler(
    private val item: FriendChatTimelineRow.OutgoingFile
) : (View) -> Unit {
    override fun invoke(view: View) {
        // The conversation id is copied only when the context is an AppCompatActivity whose own
        // launch intent carries it; otherwise the extra stays unset.
        val intent = ChatFilePreviewActivity.createIntent(view.context, item.id, item.payload).apply {
            (view.context as? AppCompatActivity)
                ?.intent
                ?.getStringExtra("extra_conversation_id")
                ?.let { putExtra("extra_conversation_id", it) }
        }
        // A null file URL logs as "null"; a longer one is cut to its first 120 characters.
        Log.e(
            "FriendChatFileClick",
            "outgoing click msgId=${item.id} name=${item.payload.fileName} ext=${item.payload.fileExtension} docId=${item.payload.docId} local=${item.payload.localPath} fileLocal=${item.payload.fileLocalPath} fileUrl=${item.payload.fileUrl?.take(120)} conversationId=${intent.getStringExtra("extra_conversation_id")}"
        )
        view.context.startActivity(intent)
    }
}
