/*
 * Maps a positive serverSeq to 0 and zero or negative to 1, so an ascending order puts sequenced
 * messages first.
 */
package com.rennetro.app.ui.info

internal object FocusUniqueByServerSeqFlag : (FriendChatMessage) -> Comparable<*> {
    override fun invoke(it: FriendChatMessage): Comparable<*> {
        return (if (it.serverSeq > 0L) 0 else 1)
    }
}
