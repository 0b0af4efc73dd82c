/*
 * Holds one text message that is ready to send, with its draft and peer ids.
 */
package com.rennetro.app.ui.info

/**
 * quote defaults to null, so callers may leave it out for a message that quotes nothing.
 */
internal data class PreparedTextSendPayload(
    val draftId: String,
    val bodyText: String,
    val content: String,
    val peerUserId: String,
    val quote: FriendChatTextContent.Quote? = null,
    val createdAtMs: Long,
)
