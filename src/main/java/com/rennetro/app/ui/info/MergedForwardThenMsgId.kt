/*
 * Wraps a comparator and breaks only its ties by msgId, so two messages compare as 0 only when
 * both keys match.
 */
package com.rennetro.app.ui.info

class MergedForwardThenMsgId(
    val thisThenBy: Comparator<FriendChatMessage>,
) : Comparator<FriendChatMessage> {
    override fun compare(
        a: FriendChatMessage,
        b: FriendChatMessage,
    ): Int {
        val primary = thisThenBy.compare(a, b)
        return if (primary != 0) primary else compareValues(a.msgId, b.msgId)
    }
}
