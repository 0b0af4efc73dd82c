/*
 * Selector that yields a message's serverSeq as its comparison key.
 */
package com.rennetro.app.ui.info

internal object FocusUniqueByServerSeq : (FriendChatMessage) -> Comparable<*> {
    override fun invoke(it: FriendChatMessage): Comparable<*> {
        return (it.serverSeq)
    }
}
