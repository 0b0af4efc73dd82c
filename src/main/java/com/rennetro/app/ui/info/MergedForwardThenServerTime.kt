/*
 * Wraps a comparator and, only when it returns 0, compares serverTimeMs ascending; for example,
 * seq-equal messages at 100 and 200 ms put 100 first.
 */
package com.rennetro.app.ui.info

class MergedForwardThenServerTime(
    val thisThenBy: Comparator<FriendChatMessage>,
) : Comparator<FriendChatMessage> {
    override fun compare(
        a: FriendChatMessage,
        b: FriendChatMessage,
    ): Int {
        val primary = thisThenBy.compare(a, b)
        return if (primary != 0) primary else compareValues(a.serverTimeMs, b.serverTimeMs)
    }
}
