/*
 * Models the rows of a chat detail list as a sealed family of immutable data classes, one per
 * kind: header, name and time, text, voice, call, image, video, file, location and merged forward.
 * Every row except Header carries isMine. Because the hierarchy is sealed, a when over DetailRow
 * can be exhaustive without an else branch.
 */
package com.rennetro.app.ui.info

internal sealed class DetailRow {
    data class Header(val text: String) : DetailRow()
    data class NameTime(val name: String, val time: String, val isMine: Boolean) : DetailRow()
    data class Text(
        val isMine: Boolean,
        val text: String,
        val rawText: String,
        val isModelRendered: Boolean,
        val useModelBubble: Boolean
    ) : DetailRow()
    data class Voice(val isMine: Boolean, val payload: FriendChatMediaModels.VoicePayload) : DetailRow()
    data class Call(val isMine: Boolean, val displayText: String, val mediaMode: String) : DetailRow()
    /**
     * Image, Video and File rows carry msgId and conversationId alongside their payload.
     */
    data class Image(val isMine: Boolean, val payload: FriendChatImagePayload, val msgId: String, val conversationId: String) : DetailRow()
    data class Video(val isMine: Boolean, val payload: FriendChatVideoPayload, val msgId: String, val conversationId: String) : DetailRow()
    data class File(val isMine: Boolean, val payload: FriendChatMediaModels.FilePayload, val msgId: String, val conversationId: String, val useModelAvatar: Boolean, val isModelChatFile: Boolean) : DetailRow()
    data class Location(val isMine: Boolean, val payload: FriendChatMediaModels.LocationPayload) : DetailRow()
    /**
     * A merged forward keeps its title and preview lines next to the full payloadText.
     */
    data class MergedForward(val isMine: Boolean, val title: String, val previewLines: List<String>, val payloadText: String, val msgId: String) : DetailRow()
}
