/*
 * Immutable draft whose receipt holds its send state; quote defaults to null.
 */
package com.rennetro.app.ui.info

internal data class PendingDraft(
    val id: String,
    val bodyText: String,
    val payloadText: String,
    val quote: FriendChatTextContent.Quote? = null,
    val createdAtMs: Long,
    val receipt: PendingDraftReceipt
)
