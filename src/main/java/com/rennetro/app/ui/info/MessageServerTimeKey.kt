/*
 * Key function that returns a message's serverTimeMs as a comparable value for ordering.
 */
package com.rennetro.app.ui.info

import kotlin.jvm.internal.Lambda

internal object MessageServerTimeKey : Lambda<Comparable<*>>(1), (FriendChatMessage) -> Comparable<*> {
    override fun invoke(message: FriendChatMessage): Comparable<*> = message.serverTimeMs
}
