/*
 * Selector that yields a message's serverTimeMs as its comparison key.
 */
package com.rennetro.app.ui.info

internal object FocusUniqueByServerTime : (FriendChatMessage) -> Comparable<*> {
    override fun invoke(it: FriendChatMessage): Comparable<*> {
        return (it.serverTimeMs)
    }
}
