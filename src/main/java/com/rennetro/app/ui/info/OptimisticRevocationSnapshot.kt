/*
 * Bundles an optional draft, message and editable text; each may be null.
 */
package com.rennetro.app.ui.info

internal data class OptimisticRevocationSnapshot(
    val pendingDraft: PendingDraft?,
    val message: FriendChatMessage?,
    val editableText: String?
)
