/*
 * Orders messages by ascending serverSeq; messages with equal sequence numbers compare as 0.
 */
package com.rennetro.app.ui.info

class MergedForwardServerSeqComparator : Comparator<FriendChatMessage> {
    override fun compare(
        a: FriendChatMessage,
        b: FriendChatMessage,
    ): Int {
        return compareValues(a.serverSeq, b.serverSeq)
    }
}
