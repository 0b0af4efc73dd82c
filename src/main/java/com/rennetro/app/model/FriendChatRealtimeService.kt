package com.rennetro.app.model

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.ui.info.FriendChatRepository
import com.rennetro.app.ui.info.FriendChatUnreadBadgeCoordinator
import org.json.JSONObject
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

object FriendChatRealtimeService {
    private const val TAG = "RenneTroIMRealtime"
    private const val REALTIME_DEBUG_LOGS = false
    private const val RECONNECT_DELAY_MS = 2_000L

    const val ACTION_IM_DATA_CHANGED = "com.rennetro.app.im.DATA_CHANGED"
    const val ACTION_IM_CONVERSATION_LIST_CHANGED = "com.rennetro.app.im.CONVERSATION_LIST_CHANGED"
    const val ACTION_INCOMING_CALL = "com.rennetro.app.im.INCOMING_CALL"
    const val EXTRA_CONVERSATION_ID = "conversationId"
    const val ACTION_CALL_CANCELED = "com.rennetro.app.im.CALL_CANCELED"
    const val EXTRA_CALL_SESSION_ID = "callSessionId"
    const val EXTRA_CALL_TYPE = "callType"
    const val EXTRA_CALLER_ID = "callerId"
    const val EXTRA_CALL_STATUS = "callStatus"
    const val EXTRA_CALL_DISPLAY_TEXT = "callDisplayText"

    private val mainHandler = Handler(Looper.getMainLooper())
    private val running = AtomicBoolean(false)

    @Volatile
    private var streamThread: Thread? = null

    @Volatile
    private var reconnectRunnable: Runnable? = null

    @Volatile
    private var streamConnection: HttpURLConnection? = null

    @Volatile
    private var currentUserId: String? = null

    @Volatile
    private var currentToken: String? = null

    fun start(context: Context) {
        if (running.get()) {
            startIfPossible(context)
            return
        }
        // The flag is set before connecting, because scheduleReconnect and connectLoop do nothing
        // while it is false.
        running.set(true)
        startIfPossible(context)
    }

    fun startIfPossible(context: Context) {
        val appContext = context.applicationContext
        val token = AuthSessionStore.currentAccessToken(appContext).trim()
        val userId = AuthSessionStore.currentUserId(appContext).trim()
        if (token.isBlank() || userId.isBlank()) {
            debug("startIfPossible skipped missing session")
            return
        }
        // The stream is reused only while the thread is alive and the session is the same. A
        // changed token or user always opens a new stream.
        if (streamThread?.isAlive == true && currentUserId == userId && currentToken == token) {
            return
        }
        currentUserId = userId
        currentToken = token
        reconnectRunnable?.let { mainHandler.removeCallbacks(it) }
        synchronized(this) {
            streamThread?.interrupt()
            // A blocked read can hold the connection's lock, so it is closed off the caller's thread.
            streamConnection?.let { old -> thread(isDaemon = true) { runCatching { old.disconnect() } } }
            streamConnection = null
        }
        // The old thread is flagged and its connection closed here. Once its read returns, it sees
        // the interrupt and exits without scheduling a reconnect, so only this new thread reconnects.
        streamThread = thread(name = "rennetro-im-realtime", start = true, isDaemon = true) {
            connectLoop(appContext, userId = userId, token = token)
        }
    }

    fun stop() {
        running.set(false)
        reconnectRunnable?.let { mainHandler.removeCallbacks(it) }
        reconnectRunnable = null
        synchronized(this) {
            streamThread?.interrupt()
            // A blocked read can hold the connection's lock, so it is closed off the caller's thread.
            streamConnection?.let { old -> thread(isDaemon = true) { runCatching { old.disconnect() } } }
            streamConnection = null
        }
        streamThread = null
        currentUserId = null
        currentToken = null
    }

    private fun connectLoop(context: Context, userId: String, token: String) {
        if (!running.get() || Thread.currentThread().isInterrupted) return
        var connection: HttpURLConnection? = null
        try {
            debug("connect user=${preview(userId)}")
            val endpoint = "${AuthBackendConfig.baseUrl(context)}/api/realtime/im/stream"
            connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 20_000
                // Keep-alive comments arrive while the stream is idle, so a stream silent for a
                // minute has dropped: the read fails and a reconnect is scheduled.
                readTimeout = 60_000
                doInput = true
                setRequestProperty("Accept", "text/event-stream")
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Cookie", "lc_session=$token")
            }
            synchronized(this) {
                if (Thread.currentThread().isInterrupted) return
                streamConnection = connection
            }
            val code = connection.responseCode
            if (code !in 200..299) {
                debug("stream rejected code=$code user=${preview(userId)}")
                scheduleReconnect(context)
                // Returning here skips the reconnect check after the try, so a rejected response
                // schedules exactly one retry. The finally block still disconnects.
                return
            }
            val pendingData = ArrayList<String>()
            var pendingEvent = "message"
            BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use { reader ->
                while (running.get() && !Thread.currentThread().isInterrupted) {
                    val rawLine = reader.readLine() ?: break
                    val line = rawLine.trimEnd('\n', '\r')
                    when {
                        // A blank line ends an event. Pending data is dispatched and the name
                        // resets to the default "message".
                        line.isEmpty() -> {
                            flushEvent(context, userId, token, pendingEvent, pendingData)
                            pendingEvent = "message"
                            pendingData.clear()
                        }

                        // Lines starting with a colon are comments, such as keep-alives, and are
                        // ignored.
                        line.startsWith(":") -> Unit

                        line.startsWith("event:") -> {
                            // A new event field first dispatches any data collected under the
                            // previous name.
                            if (pendingData.isNotEmpty()) {
                                flushEvent(context, userId, token, pendingEvent, pendingData)
                                pendingData.clear()
                            }
                            pendingEvent = line.removePrefix("event:").trim()
                        }

                        // An "im" event is dispatched on each data line, so every "im" payload
                        // must be one complete JSON object on a single line. The event name then
                        // reverts to "message", so further data lines are dropped until the next
                        // event field.
                        line.startsWith("data:") -> {
                            pendingData.add(line.removePrefix("data:").trim())
                            if (pendingEvent == "im") {
                                flushEvent(context, userId, token, pendingEvent, pendingData)
                                pendingData.clear()
                                pendingEvent = "message"
                            }
                        }
                    }
                }
            }
        } catch (throwable: Throwable) {
            debug("stream failed user=${preview(userId)} err=${throwable.message}")
        } finally {
            connection?.disconnect()
            synchronized(this) {
                if (streamConnection === connection) streamConnection = null
            }
        }
        // An interrupted thread has been replaced or stopped, so it must not schedule another
        // reconnect.
        if (running.get() && !Thread.currentThread().isInterrupted) {
            scheduleReconnect(context)
        }
    }

    private fun flushEvent(context: Context, ownerUserId: String, token: String, eventName: String, dataLines: List<String>) {
        if (eventName != "im" || dataLines.isEmpty()) return
        // Malformed JSON is dropped silently.
        val payload = runCatching { JSONObject(dataLines.joinToString(separator = "\n")) }.getOrNull() ?: return
        handleImEvent(context, ownerUserId, token, payload)
    }

    private fun handleImEvent(context: Context, ownerUserId: String, token: String, event: JSONObject) {
        val type = event.optString("type").trim()
        val payload = event.optJSONObject("payload") ?: JSONObject()
        when (type) {
            "im_message" -> {
                val conversationId = payload.optString("conversationId").trim()
                if (conversationId.isBlank()) return
                val senderId = payload.optString("senderId").trim()
                // The peer is null when the sender is blank or is the owner, for example an echo
                // of the owner's own message.
                val peerUserId = senderId.ifBlank { null }.takeUnless { it == ownerUserId }
                val serverSeq = payload.optString("serverSeq").toLongOrNull()
                // The sync asks from just below the announced sequence. For example, serverSeq
                // "42" gives 41, "0" gives 0, and a missing or non-numeric value gives null.
                val afterSeq = serverSeq?.minus(1L)?.coerceAtLeast(0L)
                debug("realtime im_message cid=${preview(conversationId)} peer=${preview(peerUserId)} after=${afterSeq ?: -1L}")
                val repository = FriendChatRepository(AuthBackendConfig.baseUrl(context))
                // This runs on the stream thread, so no further stream lines are read until the
                // sync returns.
                val sync = repository.syncMessages(
                    context = context,
                    accessToken = token,
                    ownerUserId = ownerUserId,
                    conversationId = conversationId,
                    peerUserId = peerUserId,
                    afterSeq = afterSeq,
                    includeEphemeral = false
                )
                // The badge and broadcasts are sent only after a successful sync, so listeners
                // never reload before the local data has changed.
                if (sync.isSuccess) {
                    FriendChatUnreadBadgeCoordinator.sync(
                        context,
                        repository.totalUnreadCount(context, ownerUserId)
                    )
                    notifyConversationChanged(context, conversationId)
                }
            }

            "im_receipt" -> {
                val conversationId = payload.optString("conversationId").trim()
                if (conversationId.isNotBlank()) {
                    notifyConversationChanged(context, conversationId)
                }
            }

            "call_session_created", "call_session_updated" -> {
                val sessionId = payload.optString("sessionId").trim()
                val status = payload.optString("status").trim().lowercase(Locale.ROOT)
                val initiatorId = payload.optString("initiatorId").trim()
                // The payload's own "type" is the call kind, not the event type. It falls back to
                // "callType", then to "audio".
                val callType = payload.optString("type").ifBlank { payload.optString("callType") }.ifBlank { "audio" }
                val conversationId = payload.optString("conversationId").trim()
                debug("realtime $type sessionId=${preview(sessionId)} status=$status initiator=${preview(initiatorId)}")
                val isIncoming = initiatorId.isNotBlank() && initiatorId != ownerUserId
                // A blank status counts as ringing.
                val isRinging = status.isEmpty() || status == "created" || status == "ringing"
                if (isIncoming && isRinging && sessionId.isNotBlank()) {
                    mainHandler.post {
                        val intent = Intent(ACTION_INCOMING_CALL)
                            .setPackage(context.packageName)
                            .putExtra(EXTRA_CALL_SESSION_ID, sessionId)
                            .putExtra(EXTRA_CALL_TYPE, callType)
                            .putExtra(EXTRA_CALLER_ID, initiatorId)
                            .putExtra(EXTRA_CONVERSATION_ID, conversationId)
                        context.sendBroadcast(intent)
                    }
                }
                // Cancel ringing notification when call ends/cancels/is rejected/missed
                if (status == "ended" || status == "canceled" || status == "missed" || status == "rejected") {
                    if (sessionId.isNotBlank()) {
                        debug("Call canceled/ended via SSE: sessionId=${preview(sessionId)} status=$status")
                        mainHandler.post {
                            IncomingCallNotificationHelper.cancel(context)
                            val intent = Intent(ACTION_CALL_CANCELED)
                                .setPackage(context.packageName)
                                .putExtra(EXTRA_CALL_SESSION_ID, sessionId)
                            context.sendBroadcast(intent)
                        }
                        // Store the finished call as a record in the conversation
                        if (conversationId.isNotBlank()) {
                            // A blank initiator also counts as outgoing, and then no other user id
                            // is stored.
                            val direction = if (isIncoming) "incoming" else "outgoing"
                            val otherUserId = if (isIncoming) initiatorId else ""
                            val startedAt = payload.optString("startedAt").trim()
                            val endedAt = payload.optString("endedAt").trim()
                            val dur = if (startedAt.isNotBlank() && endedAt.isNotBlank()) {
                                try {
                                    val fmt = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", java.util.Locale.US)
                                    // Only the first 19 characters are parsed, so fractions and
                                    // zone suffixes are dropped and both times are read in the
                                    // device's default zone. For example, 10:00:00 to 10:01:30
                                    // gives 90. Negative gaps and parse failures give 0.
                                    val started = fmt.parse(startedAt.take(19))
                                    val ended = fmt.parse(endedAt.take(19))
                                    if (started != null && ended != null) ((ended.time - started.time) / 1000).toInt().coerceAtLeast(0) else 0
                                } catch (_: Exception) { 0 }
                            } else 0
                            // The insert runs off the stream thread, and any failure is discarded
                            // by runCatching.
                            thread(start = true) {
                                runCatching {
                                    val repo = FriendChatRepository(AuthBackendConfig.baseUrl(context))
                                    repo.insertCallRecord(
                                        context = context,
                                        userId = ownerUserId,
                                        conversationId = conversationId,
                                        peerUserId = otherUserId,
                                        callId = sessionId,
                                        status = status,
                                        direction = direction,
                                        durationSeconds = dur,
                                        callType = callType
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun notifyConversationChanged(context: Context, conversationId: String) {
        context.sendBroadcast(
            Intent(ACTION_IM_DATA_CHANGED)
                .setPackage(context.packageName)
                .putExtra(EXTRA_CONVERSATION_ID, conversationId)
        )
        context.sendBroadcast(
            Intent(ACTION_IM_CONVERSATION_LIST_CHANGED)
                .setPackage(context.packageName)
                .putExtra(EXTRA_CONVERSATION_ID, conversationId)
        )
    }

    private fun scheduleReconnect(context: Context) {
        if (!running.get()) return
        val runnable = Runnable {
            // The flag is rechecked because stop may run while this runnable is pending.
            if (running.get()) {
                startIfPossible(context)
            }
        }
        // Only the latest runnable is kept, so start and stop can cancel it.
        reconnectRunnable = runnable
        mainHandler.postDelayed(runnable, RECONNECT_DELAY_MS)
    }

    private fun preview(value: String?): String {
        val trimmed = value.orEmpty().trim()
        // Values of up to 10 characters are shown whole. Longer ones show the first 6 and last 4
        // characters, for example "abcdef...wxyz".
        return if (trimmed.length <= 10) trimmed else "${trimmed.take(6)}...${trimmed.takeLast(4)}"
    }

    private fun debug(message: String) {
        // Logging is compiled out while this constant is false.
        if (REALTIME_DEBUG_LOGS) {
            Log.d(TAG, message)
        }
    }
}
