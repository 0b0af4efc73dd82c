/*
 * Handles the push SDK's callbacks for custom messages, notification display decisions and
 * notification taps. onMessage reads the message body as JSON and raises an incoming-call
 * notification for "incoming_call" payloads. The two tap callbacks turn the SDK's extras string
 * into a map and forward it to AliyunPushRouterActivity, which picks the screen.
 * showNotificationNow lets the SDK skip the system notification for IM messages from contacts the
 * current user has muted, checking the in-memory contact cache before SQLite. The remaining
 * callbacks only log.
 */
package com.rennetro.app.ui.push

import android.content.Context
import android.util.Log
import com.alibaba.sdk.android.push.MessageReceiver
import com.alibaba.sdk.android.push.notification.CPushMessage
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.model.IncomingCallNotificationHelper
import com.rennetro.app.ui.contacts.ContactsMemoryCache
import com.rennetro.app.ui.contacts.ContactsSQLiteStore
import org.json.JSONObject

class AliyunPushMessageReceiver : MessageReceiver() {
    companion object {
        private const val TAG = "AliyunPush"
    }

    override fun onNotification(
        context: Context?,
        title: String?,
        summary: String?,
        extraMap: MutableMap<String, String>?,
    ) {
        Log.i(
            TAG,
            "[Receiver] onNotification title=${title.orEmpty()} summary=${summary.orEmpty()} extra=${extraMap.orEmpty()}",
        )
    }

    override fun onMessage(context: Context?, message: CPushMessage?) {
        Log.i(
            TAG,
            "[Receiver] onMessage title=${message?.title.orEmpty()} content=${message?.content.orEmpty()}",
        )

        // Only a non-blank body with a context is parsed. A body that is not JSON, and any other
        // exception in this block, is caught and logged below.
        val rawContent = message?.content ?: ""
        if (rawContent.isNotBlank() && context != null) {
            try {
                val json = JSONObject(rawContent)
                val type = json.optString("type")
                if (type == "incoming_call") {
                    val callSessionId = json.optString("callSessionId")
                    // callType falls back to "audio" only when the key is absent. callerId and
                    // conversationId may be empty strings.
                    val callType = json.optString("callType", "audio")
                    val callerId = json.optString("callerId")
                    val conversationId = json.optString("conversationId")
                    // A call payload without a session id is dropped after parsing, without any
                    // notification.
                    if (callSessionId.isNotBlank()) {
                        Log.i(
                            TAG,
                            "[Receiver] Showing incoming call notification from push: session=$callSessionId caller=$callerId",
                        )
                        val currentUserId = AuthSessionStore.currentUserId(context)
                        IncomingCallNotificationHelper.show(
                            context = context,
                            currentUserId = currentUserId,
                            callSessionId = callSessionId,
                            callType = callType,
                            callerId = callerId,
                            conversationId = conversationId,
                        )
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "[Receiver] Failed to parse message content", e)
            }
        }
    }

    override fun onNotificationOpened(
        context: Context?,
        title: String?,
        summary: String?,
        extraMap: String?,
    ) {
        if (context == null) {
            return
        }
        val parsedExtra = parseExtraMap(extraMap)
        Log.i(
            TAG,
            "[Receiver] onNotificationOpened title=${title.orEmpty()} summary=${summary.orEmpty()} extra=$parsedExtra",
        )
        // The parsed map goes to the router. The router's intent carries FLAG_ACTIVITY_NEW_TASK,
        // which starting an activity from a receiver context requires.
        val routerIntent = AliyunPushRouterActivity.createIntent(
            context = context,
            title = title,
            summary = summary,
            extMap = parsedExtra,
        )
        context.startActivity(routerIntent)
    }

    override fun onNotificationRemoved(context: Context?, messageId: String?) {
        Log.i(TAG, "[Receiver] onNotificationRemoved messageId=${messageId.orEmpty()}")
    }

    override fun onNotificationReceivedInApp(
        context: Context?,
        title: String?,
        summary: String?,
        extraMap: MutableMap<String, String>?,
        openType: Int,
        openActivity: String?,
        openUrl: String?,
    ) {
        Log.i(
            TAG,
            "[Receiver] onNotificationReceivedInApp title=${title.orEmpty()} summary=${summary.orEmpty()} " +
                "openType=$openType openActivity=${openActivity.orEmpty()} openUrl=${openUrl.orEmpty()} " +
                "extra=${extraMap.orEmpty()}",
        )
    }

    override fun showNotificationNow(
        context: Context?,
        extraMap: MutableMap<String, String>?,
    ): Boolean {
        if (context == null) {
            // Without a context the mute state cannot be checked, so the notification is shown.
            return true
        }
        val safeExtra = extraMap ?: emptyMap()
        // The returned boolean goes back to the SDK as the show decision. It is true for
        // everything except an IM message from a muted contact.
        val shouldShow = !shouldSuppressImNotification(context, safeExtra)
        Log.i(
            TAG,
            "[Receiver] showNotificationNow extra=$safeExtra shouldShow=$shouldShow",
        )
        return shouldShow
    }

    override fun onNotificationClickedWithNoAction(
        context: Context?,
        title: String?,
        summary: String?,
        extraMap: String?,
    ) {
        if (context == null) {
            return
        }
        // Uses the same routing as a normal open, so a tap with no configured action still reaches
        // a screen.
        val parsedExtra = parseExtraMap(extraMap)
        Log.i(
            TAG,
            "[Receiver] onNotificationClickedWithNoAction title=${title.orEmpty()} summary=${summary.orEmpty()} extra=$parsedExtra",
        )
        val routerIntent = AliyunPushRouterActivity.createIntent(
            context = context,
            title = title,
            summary = summary,
            extMap = parsedExtra,
        )
        context.startActivity(routerIntent)
    }

    /**
     * Keeps the payload's key order and reads values with optString, so numbers and booleans
     * become their text. A string that is not a JSON object yields a single "raw" entry holding
     * it, and a null or blank string gives an empty map. For example,
     * {"type":"im_message","senderId":"7"} becomes type=im_message and senderId=7.
     */
    private fun parseExtraMap(raw: String?): Map<String, String> {
        if (raw.isNullOrBlank()) {
            return emptyMap()
        }
        return runCatching {
            val obj = JSONObject(raw)
            val result = LinkedHashMap<String, String>()
            val keyIterator = obj.keys()
            while (keyIterator.hasNext()) {
                val key = keyIterator.next()
                result[key] = obj.optString(key)
            }
            result
        }.getOrElse {
            mapOf("raw" to raw)
        }
    }

    private fun shouldSuppressImNotification(
        context: Context,
        extra: Map<String, String>,
    ): Boolean {
        // Notifications of any other type are never suppressed.
        val messageType = extra["type"]?.trim().orEmpty()
        if (messageType != "im_message") {
            return false
        }
        // peerUserId takes priority over senderId. If peerUserId is blank and senderId is "u9",
        // the mute check uses u9.
        val peerUserId = extra["peerUserId"]?.trim().orEmpty().ifBlank {
            extra["senderId"]?.trim().orEmpty()
        }
        if (peerUserId.isEmpty()) {
            return false
        }
        val currentUserId = AuthSessionStore.currentUserId(context).trim()
        if (currentUserId.isEmpty()) {
            return false
        }
        // A cached contact's flag decides the result even when it is false. Only a cache miss
        // falls through to SQLite, where a missing row or a null flag means the notification is
        // shown.
        val cachedMuted = ContactsMemoryCache.contact(currentUserId, peerUserId)?.isMuted
        if (cachedMuted != null) {
            return cachedMuted
        }
        return ContactsSQLiteStore.getInstance(context).muted(currentUserId, peerUserId) == true
    }
}
