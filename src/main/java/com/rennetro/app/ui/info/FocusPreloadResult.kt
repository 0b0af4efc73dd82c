/*
 * Pairs a page of preloaded chat messages with whether older history remains.
 */
package com.rennetro.app.ui.info

internal data class FocusPreloadResult(
    val messages: List<FriendChatMessage>,
    val hasMoreHistory: Boolean
)
