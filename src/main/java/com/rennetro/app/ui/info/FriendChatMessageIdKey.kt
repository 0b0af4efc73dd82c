/*
 * Sort key giving a message's id, the last tiebreak in message orderings.
 */
package com.rennetro.app.ui.info

internal object FriendChatMessageIdKey : (FriendChatMessage) -> Comparable<*> {
    override fun invoke(item: FriendChatMessage): Comparable<*> = item.msgId
}
