/*
 * Wraps another message comparator and breaks its ties by msgId, so messages with equal primary
 * keys get a repeatable order.
 */
package com.rennetro.app.ui.info

import kotlin.comparisons.compareValues

internal class MessageThenByIdComparator(
    private val primary: Comparator<FriendChatMessage>,
) : Comparator<FriendChatMessage> {
    override fun compare(o1: FriendChatMessage, o2: FriendChatMessage): Int {
        val primaryCompare = primary.compare(o1, o2)
        if (primaryCompare != 0) return primaryCompare
        return compareValues(o1.msgId, o2.msgId)
    }
}
