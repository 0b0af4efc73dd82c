/*
 * Sort key that maps messages with a positive serverSeq to 0 and all others to 1, so sequenced
 * messages order first.
 */
package com.rennetro.app.ui.info

import kotlin.jvm.internal.Lambda

internal object MessageSequencedFirstKey : Lambda<Comparable<*>>(1), (FriendChatMessage) -> Comparable<*> {
    override fun invoke(message: FriendChatMessage): Comparable<*> = if (message.serverSeq > 0L) 0 else 1
}
