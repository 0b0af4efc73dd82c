/*
 * Builds chat timeline snapshots for friend conversations and stores them in
 * FriendChatTimelineSnapshotCache. The async entry trims the ids and returns early if a snapshot
 * is already cached or a warmup for the same "owner#conversation" key is running. Otherwise it
 * starts a thread that loads recent messages through FriendChatRepository, turns them into rows
 * with buildRows and puts the snapshot in the cache; the key is released in a finally block.
 * warmRecentConversationSnapshots runs the same per-conversation work synchronously over the
 * repository's recent conversation ids. The shared state is the in-flight key set, plus two date
 * formatters that are only used inside the synchronized formatTime.
 */
package com.rennetro.app.ui.info

import android.content.Context
import android.text.format.DateUtils
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.json.JSONObject

object FriendChatTimelineSnapshotWarmup {
    /**
     * Default number of recent conversations to warm. Callers can pass another value, but anything
     * below 1 is raised to 1.
     */
    private const val DEFAULT_CONVERSATION_LIMIT = 6
    /**
     * Five minutes, or 300000 ms. For example, with the last anchor at 10:00:00, a message at
     * 10:04:59 gets no time row, while one at 10:05:00 gets a row and becomes the new anchor.
     */
    private const val TIME_ROW_GAP_MS = 5 * 60 * 1000L
    /**
     * SimpleDateFormat keeps mutable state and is not safe for concurrent use. Both formatters are
     * touched only in formatTime, which is synchronized on this object, and both use the device's
     * default time zone.
     */
    private val timeFormatter = SimpleDateFormat("HH:mm", Locale.CHINA)
    private val dayTimeFormatter = SimpleDateFormat("MM-dd HH:mm", Locale.CHINA)
    /**
     * Holds the "owner#conversation" keys of async warmups that are currently running. The Boolean
     * returned by add is the claim: only the caller that inserts a key starts a thread for it.
     */
    private val inFlightConversationKeys = ConcurrentHashMap.newKeySet<String>()

    /**
     * Returns true only when a background thread was started, not when a snapshot has been stored.
     * It returns false for blank ids, an existing cached snapshot, or a warmup already running for
     * the same key.
     */
    fun warmConversationSnapshotAsync(
        context: Context,
        ownerUserId: String,
        conversationId: String,
        pageSize: Int = 100,
        threadName: String = "friend-chat-prime-snapshot"
    ): Boolean {
        val normalizedOwner = ownerUserId.trim()
        val normalizedConversationId = conversationId.trim()
        if (normalizedOwner.isBlank() || normalizedConversationId.isBlank()) {
            return false
        }
        // An existing snapshot is left as it is; this path never refreshes a cached conversation.
        if (FriendChatTimelineSnapshotCache.get(normalizedOwner, normalizedConversationId) != null) {
            return false
        }
        // isConversationWarmupInFlight must build the same string. For example, owner " u1 " and
        // conversation "c9 " both trim down to the key "u1#c9".
        val key = "$normalizedOwner#$normalizedConversationId"
        if (!inFlightConversationKeys.add(key)) {
            return false
        }
        // The thread captures the application context rather than whatever context the caller
        // passed in.
        val appContext = context.applicationContext
        thread(name = threadName) {
            try {
                // Each async run builds a fresh repository from the backend base URL. Any
                // exception thrown here still ends the thread, but only after the finally block
                // has run.
                warmConversationSnapshot(
                    context = appContext,
                    repository = FriendChatRepository(AuthBackendConfig.baseUrl(appContext)),
                    ownerUserId = normalizedOwner,
                    conversationId = normalizedConversationId,
                    pageSize = pageSize
                )
            } finally {
                // Because the key is released in finally, a run that fails or throws does not
                // block later attempts for the same conversation.
                inFlightConversationKeys.remove(key)
            }
        }
        return true
    }

    /**
     * Resolves the owner from the current session. If no user id is stored, this returns false
     * without starting a thread.
     */
    fun warmConversationSnapshotAsync(
        context: Context,
        conversationId: String,
        pageSize: Int = 100,
        threadName: String = "friend-chat-prime-snapshot"
    ): Boolean {
        val ownerUserId = AuthSessionStore.currentUserId(context).trim()
        if (ownerUserId.isBlank()) {
            return false
        }
        return warmConversationSnapshotAsync(
            context = context,
            ownerUserId = ownerUserId,
            conversationId = conversationId,
            pageSize = pageSize,
            threadName = threadName
        )
    }

    /**
     * Uses the same trimming and key format as the async entry. It reports true from the moment
     * the key is claimed until the thread's finally block removes it.
     */
    fun isConversationWarmupInFlight(ownerUserId: String, conversationId: String): Boolean {
        val normalizedOwner = ownerUserId.trim()
        val normalizedConversationId = conversationId.trim()
        if (normalizedOwner.isBlank() || normalizedConversationId.isBlank()) {
            return false
        }
        return inFlightConversationKeys.contains("$normalizedOwner#$normalizedConversationId")
    }

    /**
     * Runs on the caller's thread and warms each conversation one after another. Unlike the async
     * path, it neither trims the owner id nor consults the cache or the in-flight set, so every
     * listed conversation is loaded and put again.
     */
    fun warmRecentConversationSnapshots(
        context: Context,
        repository: FriendChatRepository,
        ownerUserId: String,
        conversationLimit: Int = DEFAULT_CONVERSATION_LIMIT,
        pageSize: Int = 100
    ) {
        if (ownerUserId.isBlank()) return
        // Zero or negative limits become 1, so at least one recent conversation is requested.
        val safeConversationLimit = conversationLimit.coerceAtLeast(1)
        val safePageSize = pageSize.coerceAtLeast(1)
        repository.recentConversationIds(
            context = context,
            ownerUserId = ownerUserId,
            limit = safeConversationLimit
        ).forEach { conversationId ->
            warmConversationSnapshot(
                context = context,
                repository = repository,
                ownerUserId = ownerUserId,
                conversationId = conversationId,
                pageSize = safePageSize
            )
        }
    }

    /**
     * Synchronous core shared by both warmup paths. Blank ids return silently. When the repository
     * returns no messages, nothing is cached, so a later async call for the same conversation will
     * try again.
     */
    fun warmConversationSnapshot(
        context: Context,
        repository: FriendChatRepository,
        ownerUserId: String,
        conversationId: String,
        pageSize: Int = 100
    ) {
        if (ownerUserId.isBlank() || conversationId.isBlank()) return
        // A page size of 0 or less becomes 1. This also keeps the hasMoreHistory comparison below
        // meaningful.
        val safePageSize = pageSize.coerceAtLeast(1)
        val messages = repository.loadRecentMessagesForWarmup(
            context = context,
            ownerUserId = ownerUserId,
            conversationId = conversationId,
            pageSize = safePageSize
        )
        // An empty result leaves the cache untouched rather than storing an empty snapshot.
        if (messages.isEmpty()) return
        // The snapshot keeps the raw messages alongside the rows built from them.
        FriendChatTimelineSnapshotCache.put(
            ownerUserId = ownerUserId,
            conversationId = conversationId,
            snapshot = FriendChatTimelineSnapshot(
                messages = messages,
                rows = buildRows(messages),
                hasMoreHistory = messages.size >= safePageSize
            )
        )
    }

    /**
     * Sorts a copy of the input by serverTimeMs, then by msgId, so messages with the same
     * timestamp always come out in the same order. Each message yields zero or one time row
     * followed by exactly one content row, so the result holds between n and 2n rows. An empty
     * input gives an empty list.
     */
    internal fun buildRows(messages: List<FriendChatMessage>): List<FriendChatTimelineRow> {
        val ordered = messages.sortedWith(compareBy<FriendChatMessage> { it.serverTimeMs }.thenBy { it.msgId })
        val rows = mutableListOf<FriendChatTimelineRow>()
        // The anchor moves only when a time row is emitted, so each gap is measured from the last
        // time row, not from the previous message. Messages at 10:00, 10:03 and 10:06 get time
        // rows at 10:00 and 10:06, because 10:06 is six minutes after the anchor.
        var lastTimelineAnchorMs: Long? = null
        ordered.forEach { message ->
            val parsed = FriendChatTextContent.parse(message.msgType, message.text)
            // A time row is inserted whenever the gap to the previous anchor reaches TIME_ROW_GAP_MS
            val timeRow = if (
                lastTimelineAnchorMs == null ||
                message.serverTimeMs - lastTimelineAnchorMs!! >= TIME_ROW_GAP_MS
            ) {
                // The time row shows the formatted time of the message it precedes, and that
                // message's time becomes the new anchor.
                FriendChatTimelineRow.Time(formatTime(message.serverTimeMs)).also {
                    lastTimelineAnchorMs = message.serverTimeMs
                }
            } else {
                null
            }
            if (timeRow != null) {
                rows.add(timeRow)
            }
            // The quote is attached only to the plain text rows, in the generic outgoing branch
            // and the final else. Every other row kind drops it.
            val quote = parsed.quote?.let {
                FriendChatTimelineRow.TextQuote(
                    senderName = it.senderName,
                    previewText = it.previewText
                )
            }
            rows.add(
                when {
                    message.isOutgoing && message.msgType == "revoked" -> {
                        FriendChatTimelineRow.Revoked(
                            id = message.msgId,
                            displayText = "你撤回了一条消息"
                        )
                    }
                    // The merged-forward check and the parse both read the raw message.text, not
                    // parsed.bodyText. If the check passes but parse returns null, the message
                    // falls back to a text row with a fixed placeholder.
                    message.isOutgoing && message.text.isNotBlank() && FriendChatMergedForwardContent.isMergedForwardMessage(message.msgType, message.text) -> {
                        FriendChatMergedForwardContent.parse(message.text)?.let { forward ->
                            FriendChatTimelineRow.OutgoingMergedForward(
                                id = message.msgId,
                                title = forward.title,
                                previewLines = forward.previewLines,
                                payloadText = forward.payloadText,
                                timeMs = message.serverTimeMs
                            )
                        } ?: FriendChatTimelineRow.OutgoingText(
                            id = message.msgId,
                            text = "[聊天记录]",
                            timeMs = message.serverTimeMs
                        )
                    }
                    // Every media type follows the same pattern. When the text is non-blank, a
                    // payload is parsed from parsed.bodyText. If that parse returns null, the
                    // result is a text row with that type's fixed placeholder, and the next branch
                    // handles blank text with the same placeholder. Video, file, location and
                    // voice repeat this on both the outgoing and the incoming side.
                    message.isOutgoing && message.msgType == "image" && message.text.isNotBlank() -> {
                        FriendChatMediaModels.parseImagePayload(parsed.bodyText)?.let { payload ->
                            FriendChatTimelineRow.OutgoingImage(
                                id = message.msgId,
                                payload = payload
                            )
                        } ?: FriendChatTimelineRow.OutgoingText(
                            id = message.msgId,
                            text = "[图片]",
                            timeMs = message.serverTimeMs
                        )
                    }
                    message.isOutgoing && message.msgType == "image" -> {
                        FriendChatTimelineRow.OutgoingText(
                            id = message.msgId,
                            text = "[图片]",
                            timeMs = message.serverTimeMs
                        )
                    }
                    message.isOutgoing && message.msgType == "video" && message.text.isNotBlank() -> {
                        FriendChatMediaModels.parseVideoPayload(parsed.bodyText)?.let { payload ->
                            FriendChatTimelineRow.OutgoingVideo(
                                id = message.msgId,
                                payload = payload
                            )
                        } ?: FriendChatTimelineRow.OutgoingText(
                            id = message.msgId,
                            text = "[视频]",
                            timeMs = message.serverTimeMs
                        )
                    }
                    message.isOutgoing && message.msgType == "video" -> {
                        FriendChatTimelineRow.OutgoingText(
                            id = message.msgId,
                            text = "[视频]",
                            timeMs = message.serverTimeMs
                        )
                    }
                    message.isOutgoing && message.msgType == "file" && message.text.isNotBlank() -> {
                        FriendChatMediaModels.parseFilePayload(parsed.bodyText)?.let { payload ->
                            FriendChatTimelineRow.OutgoingFile(
                                id = message.msgId,
                                payload = payload
                            )
                        } ?: FriendChatTimelineRow.OutgoingText(
                            id = message.msgId,
                            text = "[文件]",
                            timeMs = message.serverTimeMs
                        )
                    }
                    message.isOutgoing && message.msgType == "file" -> {
                        FriendChatTimelineRow.OutgoingText(
                            id = message.msgId,
                            text = "[文件]",
                            timeMs = message.serverTimeMs
                        )
                    }
                    message.isOutgoing && message.msgType == "location" && message.text.isNotBlank() -> {
                        FriendChatMediaModels.parseLocationPayload(parsed.bodyText)?.let { payload ->
                            FriendChatTimelineRow.OutgoingLocation(
                                id = message.msgId,
                                payload = payload
                            )
                        } ?: FriendChatTimelineRow.OutgoingText(
                            id = message.msgId,
                            text = "[位置]",
                            timeMs = message.serverTimeMs
                        )
                    }
                    message.isOutgoing && message.msgType == "location" -> {
                        FriendChatTimelineRow.OutgoingText(
                            id = message.msgId,
                            text = "[位置]",
                            timeMs = message.serverTimeMs
                        )
                    }
                    message.isOutgoing && message.msgType == "voice" && message.text.isNotBlank() -> {
                        FriendChatMediaModels.parseVoicePayload(parsed.bodyText)?.let { payload ->
                            FriendChatTimelineRow.OutgoingVoice(
                                id = message.msgId,
                                payload = payload
                            )
                        } ?: FriendChatTimelineRow.OutgoingText(
                            id = message.msgId,
                            text = "语音消息",
                            timeMs = message.serverTimeMs
                        )
                    }
                    message.isOutgoing && message.msgType == "voice" -> {
                        FriendChatTimelineRow.OutgoingText(
                            id = message.msgId,
                            text = "语音消息",
                            timeMs = message.serverTimeMs
                        )
                    }
                    // Blank call text is passed as "", which fails JSON parsing in
                    // parseCallPayload and produces that method's default pair.
                    message.isOutgoing && message.msgType == "call" -> {
                        val payload = parseCallPayload(
                            if (message.text.isNotBlank()) parsed.bodyText else "",
                            isOutgoing = true
                        )
                        // The display text comes from the first element of the pair and the media
                        // mode from the second.
                        FriendChatTimelineRow.OutgoingCall(
                            id = message.msgId,
                            displayText = payload.first,
                            mediaMode = payload.second
                        )
                    }
                    // Catches every remaining outgoing type, including unknown ones. Blank text is
                    // replaced with a fixed placeholder.
                    message.isOutgoing -> {
                        FriendChatTimelineRow.OutgoingText(
                            id = message.msgId,
                            text = if (message.text.isNotBlank()) parsed.bodyText else "[消息]",
                            timeMs = message.serverTimeMs,
                            quote = quote
                        )
                    }
                    // From here on, the incoming branches mirror the outgoing ones, using Incoming
                    // row types and a different revoked text.
                    message.msgType == "revoked" -> {
                        FriendChatTimelineRow.Revoked(
                            id = message.msgId,
                            displayText = "对方撤回了一条消息"
                        )
                    }
                    // Like the outgoing case, this reads the raw text and falls back to a
                    // placeholder text row when parsing fails.
                    message.text.isNotBlank() && FriendChatMergedForwardContent.isMergedForwardMessage(message.msgType, message.text) -> {
                        FriendChatMergedForwardContent.parse(message.text)?.let { forward ->
                            FriendChatTimelineRow.IncomingMergedForward(
                                id = message.msgId,
                                title = forward.title,
                                previewLines = forward.previewLines,
                                payloadText = forward.payloadText,
                                timeMs = message.serverTimeMs
                            )
                        } ?: FriendChatTimelineRow.IncomingText(
                            id = message.msgId,
                            text = "[聊天记录]",
                            timeMs = message.serverTimeMs
                        )
                    }
                    message.msgType == "image" && message.text.isNotBlank() -> {
                        FriendChatMediaModels.parseImagePayload(parsed.bodyText)?.let { payload ->
                            FriendChatTimelineRow.IncomingImage(
                                id = message.msgId,
                                payload = payload
                            )
                        } ?: FriendChatTimelineRow.IncomingText(
                            id = message.msgId,
                            text = "[图片]",
                            timeMs = message.serverTimeMs
                        )
                    }
                    message.msgType == "image" -> {
                        FriendChatTimelineRow.IncomingText(
                            id = message.msgId,
                            text = "[图片]",
                            timeMs = message.serverTimeMs
                        )
                    }
                    message.msgType == "video" && message.text.isNotBlank() -> {
                        FriendChatMediaModels.parseVideoPayload(parsed.bodyText)?.let { payload ->
                            FriendChatTimelineRow.IncomingVideo(
                                id = message.msgId,
                                payload = payload
                            )
                        } ?: FriendChatTimelineRow.IncomingText(
                            id = message.msgId,
                            text = "[视频]",
                            timeMs = message.serverTimeMs
                        )
                    }
                    message.msgType == "video" -> {
                        FriendChatTimelineRow.IncomingText(
                            id = message.msgId,
                            text = "[视频]",
                            timeMs = message.serverTimeMs
                        )
                    }
                    message.msgType == "file" && message.text.isNotBlank() -> {
                        FriendChatMediaModels.parseFilePayload(parsed.bodyText)?.let { payload ->
                            FriendChatTimelineRow.IncomingFile(
                                id = message.msgId,
                                payload = payload
                            )
                        } ?: FriendChatTimelineRow.IncomingText(
                            id = message.msgId,
                            text = "[文件]",
                            timeMs = message.serverTimeMs
                        )
                    }
                    message.msgType == "file" -> {
                        FriendChatTimelineRow.IncomingText(
                            id = message.msgId,
                            text = "[文件]",
                            timeMs = message.serverTimeMs
                        )
                    }
                    message.msgType == "location" && message.text.isNotBlank() -> {
                        FriendChatMediaModels.parseLocationPayload(parsed.bodyText)?.let { payload ->
                            FriendChatTimelineRow.IncomingLocation(
                                id = message.msgId,
                                payload = payload
                            )
                        } ?: FriendChatTimelineRow.IncomingText(
                            id = message.msgId,
                            text = "[位置]",
                            timeMs = message.serverTimeMs
                        )
                    }
                    message.msgType == "location" -> {
                        FriendChatTimelineRow.IncomingText(
                            id = message.msgId,
                            text = "[位置]",
                            timeMs = message.serverTimeMs
                        )
                    }
                    message.msgType == "voice" && message.text.isNotBlank() -> {
                        FriendChatMediaModels.parseVoicePayload(parsed.bodyText)?.let { payload ->
                            FriendChatTimelineRow.IncomingVoice(
                                id = message.msgId,
                                payload = payload
                            )
                        } ?: FriendChatTimelineRow.IncomingText(
                            id = message.msgId,
                            text = "语音消息",
                            timeMs = message.serverTimeMs
                        )
                    }
                    message.msgType == "voice" -> {
                        FriendChatTimelineRow.IncomingText(
                            id = message.msgId,
                            text = "语音消息",
                            timeMs = message.serverTimeMs
                        )
                    }
                    // Here false is only the default direction; a "direction" field in the payload
                    // can override it.
                    message.msgType == "call" -> {
                        val payload = parseCallPayload(
                            if (message.text.isNotBlank()) parsed.bodyText else "",
                            isOutgoing = false
                        )
                        FriendChatTimelineRow.IncomingCall(
                            id = message.msgId,
                            displayText = payload.first,
                            mediaMode = payload.second
                        )
                    }
                    else -> {
                        // Catches every remaining incoming type and is the only incoming branch
                        // that carries the quote.
                        FriendChatTimelineRow.IncomingText(
                            id = message.msgId,
                            text = if (message.text.isNotBlank()) parsed.bodyText else "[消息]",
                            timeMs = message.serverTimeMs,
                            quote = quote
                        )
                    }
                }
            )
        }
        // Rows come out oldest first, each time row placed directly before the message it dates.
        return rows
    }

    /**
     * Returns the display text paired with the media mode. Text that is not a JSON object yields a
     * fixed voice-call label with "audio". For a JSON object, a missing or blank mediaMode becomes
     * "audio", and a non-blank displayText is returned as is, skipping all status logic.
     */
    private fun parseCallPayload(text: String, isOutgoing: Boolean): Pair<String, String> {
        val nested = runCatching { JSONObject(text) }.getOrNull()
        if (nested != null) {
            val mediaMode = nested.optString("mediaMode").ifBlank { "audio" }
            val explicitDisplayText = nested.optString("displayText")
            if (explicitDisplayText.isNotBlank()) {
                return explicitDisplayText to mediaMode
            }
            // The status is trimmed and lowercased, so "Missed " matches "missed". It is declared
            // var because it may be rewritten just below.
            var status = nested.optString("status").trim().lowercase()
            // An empty direction falls back to the caller's flag. Otherwise only "outgoing",
            // compared after lowercasing, counts as outgoing: "Outgoing" gives true, while
            // "incoming" or "out" give false.
            val effectiveIsOutgoing = nested.optString("direction").lowercase()
                .let { direction ->
                    if (direction.isNotBlank()) direction == "outgoing" else isOutgoing
                }
            // optInt returns 0 when the field is missing or cannot be read as a number.
            val durationSec = nested.optInt("duration", 0)
            val startedAt = nested.optString("startedAt").trim()
            // An ended call that never started is shown as canceled
            if (status == "ended" && durationSec == 0 && startedAt.isEmpty()) {
                status = "canceled"
            }
            // A positive duration takes precedence over every status and is shown as minutes and
            // seconds. For example, 125 s gives minutes 2 and seconds 5, which formats as 02:05. A
            // duration of zero or less falls through to the status wording.
            val summary = when {
                durationSec > 0 -> {
                    val minutes = durationSec / 60
                    val seconds = durationSec % 60
                    "通话时长 %02d:%02d".format(minutes, seconds)
                }
                // Outgoing and incoming calls use different wording for missed, rejected and
                // canceled. Failed and unrecognized statuses produce the same text on both sides,
                // varying only by video or audio mode.
                effectiveIsOutgoing -> when (status) {
                    "missed" -> "对方未接听"
                    "rejected" -> "对方拒绝"
                    "canceled" -> "已取消"
                    "failed" -> if (mediaMode == "video") "视频通话失败" else "语音通话失败"
                    else -> if (mediaMode == "video") "视频通话" else "语音通话"
                }
                else -> when (status) {
                    "missed" -> "未接听"
                    "rejected" -> "已拒绝"
                    "canceled" -> "对方取消"
                    "failed" -> if (mediaMode == "video") "视频通话失败" else "语音通话失败"
                    else -> if (mediaMode == "video") "视频通话" else "语音通话"
                }
            }
            // The media mode is returned even when the summary came from the duration branch.
            return summary to mediaMode
        }
        return "语音通话" to "audio"
    }

    /**
     * The lock on this object keeps warmup threads from using the shared SimpleDateFormat
     * instances at the same time.
     */
    @Synchronized
    private fun formatTime(millis: Long): String {
        val date = Date(millis)
        // The calendar holds the current time in the default time zone, and isYesterday measures
        // from it.
        val calendar = Calendar.getInstance()
        return when {
            // Today is checked first, then yesterday, then anything else gets month-day form. That
            // last form has no year, so times from other years, and any future day, show only
            // month and day.
            DateUtils.isToday(millis) -> timeFormatter.format(date)
            isYesterday(millis, calendar) -> "昨天 ${timeFormatter.format(date)}"
            else -> dayTimeFormatter.format(date)
        }
    }

    /**
     * Clones now so the caller's calendar is not changed, then truncates the clone to midnight
     * today. Subtracting one DAY_OF_YEAR rolls correctly across month and year boundaries. The
     * range is half-open: at 09:00 today, 23:59 yesterday is inside it, while 00:00 today is
     * outside.
     */
    private fun isYesterday(millis: Long, now: Calendar): Boolean {
        val yesterday = (now.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        // This copy must be taken before the add below, because it keeps today's midnight as the
        // exclusive upper bound.
        val todayStart = yesterday.clone() as Calendar
        yesterday.add(Calendar.DAY_OF_YEAR, -1)
        return millis >= yesterday.timeInMillis && millis < todayStart.timeInMillis
    }
}
