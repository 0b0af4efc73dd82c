package com.rennetro.app.ui.info

import java.util.Comparator

/**
 * Newest first: a and b are swapped. Elements that are not FriendChatMessage fail the cast.
 */
class FriendChatRepositoryLoadSearchTextMessagesSortedByDescending1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (b as FriendChatMessage).serverTimeMs,
        (a as FriendChatMessage).serverTimeMs
    )
}
