/*
 * Predicate that is true only when a message's msgType is exactly "voice".
 */
package com.rennetro.app.ui.info

import kotlin.jvm.internal.Lambda

internal object IsVoiceMessage : Lambda<Boolean>(1), (FriendChatMessage) -> Boolean {
    override fun invoke(message: FriendChatMessage): Boolean = message.msgType == "voice"
}
