/*
 * Maps a chat message to its msgId string.
 */
package com.rennetro.app.ui.info

import kotlin.jvm.internal.Lambda

internal object VoiceMessageId : Lambda<String>(1), (FriendChatMessage) -> String {
    override fun invoke(message: FriendChatMessage): String = message.msgId
}
