package com.rennetro.app.ui.info

import java.util.Comparator

/**
 * Newest first: a and b are swapped.
 */
class SearchResultNewestFirst : Comparator<FriendChatMessage> {
    override fun compare(a: FriendChatMessage, b: FriendChatMessage): Int = compareValues(
        b.serverTimeMs,
        a.serverTimeMs
    )
}
