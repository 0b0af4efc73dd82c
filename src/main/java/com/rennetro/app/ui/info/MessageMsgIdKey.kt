/*
 * Key function that returns a message's msgId as a comparable value.
 */
package com.rennetro.app.ui.info

import kotlin.jvm.internal.Lambda

internal object MessageMsgIdKey : Lambda<Comparable<*>>(1), (FriendChatMessage) -> Comparable<*> {
    override fun invoke(message: FriendChatMessage): Comparable<*> = message.msgId
}
