/*
 * One timeline message ready for display: shown and raw text, optional quote, time, direction,
 * type and server sequence.
 */
package com.rennetro.app.ui.info

internal data class TimelineDisplayItem(
    val id: String,
    val text: String,
    val rawText: String,
    val quote: FriendChatTimelineRow.TextQuote? = null,
    val timeMs: Long,
    val isOutgoing: Boolean,
    val msgType: String,
    val serverSeq: Long,
)
