/*
 * Orders chat messages by serverTimeMs, earliest first; equal times compare as 0.
 */
package com.rennetro.app.ui.info

import kotlin.comparisons.compareValues

internal class MessageServerTimeComparator : Comparator<FriendChatMessage> {
    override fun compare(o1: FriendChatMessage, o2: FriendChatMessage): Int {
        return compareValues(o1.serverTimeMs, o2.serverTimeMs)
    }
}
