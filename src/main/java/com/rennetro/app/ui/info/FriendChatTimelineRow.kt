/*
 * Defines the row models for a friend chat timeline as a sealed hierarchy, so a `when` over rows
 * can cover every kind. Each row passes its superclass a stableId made of a kind prefix plus its
 * id (or, for Time, its token). Every message row implements SelectableMessage, and the two text
 * rows also implement TextMessage, so callers can read id, direction or text without matching each
 * subclass. Each incoming/outgoing pair differs only in its prefix and in a fixed isOutgoing
 * value.
 */
package com.rennetro.app.ui.info

/**
 * The prefix keeps keys apart across kinds that share a message id: id "42" gives "incoming:42"
 * for IncomingText and "outgoing:42" for OutgoingText. Keys can still repeat if two rows of the
 * same kind carry the same id.
 */
sealed class FriendChatTimelineRow(val stableId: String) {
    /**
     * Implemented by every subclass except Time and Revoked, so those two rows carry no direction
     * through this interface.
     */
    interface SelectableMessage {
        val id: String
        val isOutgoing: Boolean
    }

    /**
     * Only IncomingText and OutgoingText implement this, which gives both text rows one shared
     * shape including the optional quote.
     */
    interface TextMessage {
        val id: String
        val text: String
        val timeMs: Long
        val quote: TextQuote?
        val isOutgoing: Boolean
    }

    data class TextQuote(
        val senderName: String,
        val previewText: String,
    )

    /**
     * The token defaults to the display text, so two Time rows showing the same text get the same
     * stableId "time:<text>" unless a distinct token is passed.
     */
    data class Time(
        val text: String,
        val token: String = text,
    ) : FriendChatTimelineRow("time:$token")

    /**
     * The editable text defaults to null, so a Revoked row built with only id and display text
     * carries no editable text.
     */
    data class Revoked(
        val id: String,
        val displayText: String,
        val editableText: String? = null,
    ) : FriendChatTimelineRow("revoked:$id")

    data class IncomingText(
        override val id: String,
        override val text: String,
        override val timeMs: Long,
        override val quote: TextQuote? = null,
    ) : FriendChatTimelineRow("incoming:$id"), TextMessage, SelectableMessage {
        /**
         * Declared in the body rather than the constructor, so this value is left out of the data
         * class equals, hashCode, toString and copy. It is fixed for each subclass and cannot be
         * changed through copy.
         */
        override val isOutgoing: Boolean = false
    }

    data class OutgoingText(
        override val id: String,
        override val text: String,
        override val timeMs: Long,
        override val quote: TextQuote? = null,
    ) : FriendChatTimelineRow("outgoing:$id"), TextMessage, SelectableMessage {
        override val isOutgoing: Boolean = true
    }

    data class IncomingMergedForward(
        override val id: String,
        val title: String,
        val previewLines: List<String>,
        val payloadText: String,
        val timeMs: Long,
    ) : FriendChatTimelineRow("incoming_merged_forward:$id"), SelectableMessage {
        override val isOutgoing: Boolean = false
    }

    data class OutgoingMergedForward(
        override val id: String,
        val title: String,
        val previewLines: List<String>,
        val payloadText: String,
        val timeMs: Long,
    ) : FriendChatTimelineRow("outgoing_merged_forward:$id"), SelectableMessage {
        override val isOutgoing: Boolean = true
    }

    data class IncomingVoice(
        override val id: String,
        val payload: FriendChatMediaModels.VoicePayload,
        val quote: TextQuote? = null,
    ) : FriendChatTimelineRow("incoming_voice:$id"), SelectableMessage {
        override val isOutgoing: Boolean = false
    }

    data class OutgoingVoice(
        override val id: String,
        val payload: FriendChatMediaModels.VoicePayload,
        val quote: TextQuote? = null,
    ) : FriendChatTimelineRow("outgoing_voice:$id"), SelectableMessage {
        override val isOutgoing: Boolean = true
    }

    data class IncomingLocation(
        override val id: String,
        val payload: FriendChatMediaModels.LocationPayload,
    ) : FriendChatTimelineRow("incoming_location:$id"), SelectableMessage {
        override val isOutgoing: Boolean = false
    }

    data class OutgoingLocation(
        override val id: String,
        val payload: FriendChatMediaModels.LocationPayload,
    ) : FriendChatTimelineRow("outgoing_location:$id"), SelectableMessage {
        override val isOutgoing: Boolean = true
    }

    data class IncomingFile(
        override val id: String,
        val payload: FriendChatMediaModels.FilePayload,
    ) : FriendChatTimelineRow("incoming_file:$id"), SelectableMessage {
        override val isOutgoing: Boolean = false
    }

    data class OutgoingFile(
        override val id: String,
        val payload: FriendChatMediaModels.FilePayload,
    ) : FriendChatTimelineRow("outgoing_file:$id"), SelectableMessage {
        override val isOutgoing: Boolean = true
    }

    data class IncomingImage(
        override val id: String,
        val payload: FriendChatImagePayload,
    ) : FriendChatTimelineRow("incoming_image:$id"), SelectableMessage {
        override val isOutgoing: Boolean = false
    }

    /**
     * The sending flag is a constructor property, so it takes part in equality. Flipping it gives
     * an unequal row value that keeps the same stableId.
     */
    data class OutgoingImage(
        override val id: String,
        val payload: FriendChatImagePayload,
        val isSending: Boolean = false,
    ) : FriendChatTimelineRow("outgoing_image:$id"), SelectableMessage {
        override val isOutgoing: Boolean = true
    }

    data class IncomingVideo(
        override val id: String,
        val payload: FriendChatVideoPayload,
    ) : FriendChatTimelineRow("incoming_video:$id"), SelectableMessage {
        override val isOutgoing: Boolean = false
    }

    /**
     * Like OutgoingImage, only the outgoing video row carries a sending flag, and it defaults to
     * false.
     */
    data class OutgoingVideo(
        override val id: String,
        val payload: FriendChatVideoPayload,
        val isSending: Boolean = false,
    ) : FriendChatTimelineRow("outgoing_video:$id"), SelectableMessage {
        override val isOutgoing: Boolean = true
    }

    /**
     * The media mode is kept as a plain String, and nothing in this hierarchy restricts which
     * values it may hold.
     */
    data class IncomingCall(
        override val id: String,
        val displayText: String,
        val mediaMode: String,
    ) : FriendChatTimelineRow("incoming_call:$id"), SelectableMessage {
        override val isOutgoing: Boolean = false
    }

    data class OutgoingCall(
        override val id: String,
        val displayText: String,
        val mediaMode: String,
    ) : FriendChatTimelineRow("outgoing_call:$id"), SelectableMessage {
        override val isOutgoing: Boolean = true
    }
}
