/*
 * Creates a chat-message reminder on the backend for the signed-in user. create reads the stored
 * access token and builds one JSON payload. It posts that payload through postCreate, first to the
 * shared reminders path and then to the Android path. It returns the Android reply's remote id and
 * scheduled flag wrapped in a Result. A blank token, HTTP errors and the missing-push-device
 * warning all become a failed Result rather than an exception thrown to the caller.
 */
package com.rennetro.app.ui.info

import android.content.Context
import android.util.Log
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONObject

object FriendChatReminderRemoteRepository {
    private const val TAG = "FriendChatReminderRepo"

    fun create(
        context: Context,
        params: CreateParams
    ): Result<CreateResult> {
        // runCatching turns every throw below, from the token check through network and parse
        // errors, into Result.failure.
        return runCatching {
            val token = AuthSessionStore.currentAccessToken(context)
            if (token.isBlank()) {
                throw IllegalStateException("未登录或会话失效")
            }
            val requestPayload = JSONObject().apply {
                put("conversationId", params.conversationId)
                put("messageId", params.messageId)
                // Nullable fields are sent as explicit JSON null so each key is always present.
                // The sequence number goes out as a string, so 42L is sent as "42".
                put("messageServerSeq", params.messageServerSeq?.toString() ?: JSONObject.NULL)
                put("messageServerTime", params.messageServerTimeMs?.let(::formatIsoUtc) ?: JSONObject.NULL)
                put("messageSenderId", params.messageSenderId ?: JSONObject.NULL)
                put("peerUserId", params.peerUserId ?: JSONObject.NULL)
                put("messageType", params.messageType)
                put("messagePreview", params.messagePreview)
                put("remindAt", formatIsoUtc(params.remindAtMs))
            }

            // Best-effort mirror to the shared reminders endpoint; a failure here is only logged.
            runCatching {
                postCreate(context, token, "/api/im/reminders", requestPayload)
            }.onFailure { t ->
                Log.w(TAG, "create ios reminder mirror failed: ${t.message}")
            }

            // Only this second response decides the outcome, so its failure fails create even when
            // the mirror call succeeded.
            val response = postCreate(context, token, "/api/im/reminders/android", requestPayload)
            // A null or whitespace-only warning trims to empty and passes. Only this exact warning
            // code turns a server-side success into a failure.
            if ((response.warning?.trim() ?: "") == "no_active_android_push_device") {
                throw IllegalStateException("当前设备推送尚未完成注册，请稍后重试")
            }
            CreateResult(
                remoteId = response.remoteId,
                scheduled = response.scheduled
            )
        }
    }

    /**
     * Writes the payload and parses a reply shaped like {ok, item.id, scheduled, warning}. It
     * throws on a non-2xx status, an unparsable body, ok not being true, or a blank item id. The
     * connection is disconnected in every case.
     */
    @Throws(IOException::class)
    private fun postCreate(
        context: Context,
        token: String,
        endpointPath: String,
        payload: JSONObject
    ): CreateApiResponse {
        val endpoint = "${AuthBackendConfig.baseUrl(context)}$endpointPath"
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 20_000
            readTimeout = 20_000
            doOutput = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Content-Type", "application/json")
            setRequestProperty("Authorization", "Bearer $token")
            // The same token is sent both as a bearer header and as the lc_session cookie.
            setRequestProperty("Cookie", "lc_session=$token")
        }

        try {
            connection.outputStream.use { output ->
                output.write(payload.toString().toByteArray(Charsets.UTF_8))
            }
            val status = connection.responseCode
            // Error bodies come from errorStream, which can be null. orEmpty then yields an empty
            // string, JSON parsing fails, and the generic fallback message is used.
            val body = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader()
                ?.use { it.readText() }
                .orEmpty()
            val json = runCatching { JSONObject(body) }.getOrNull()
            if (status !in 200..299 || json == null || !json.optBoolean("ok")) {
                // The server's error text is used when it is non-blank; otherwise a fixed fallback
                // message is used.
                throw IllegalStateException(json?.optString("error")?.takeIf { it.isNotBlank() } ?: "提醒创建失败")
            }
            val item = json.optJSONObject("item")
            val remoteId = item?.optString("id").orEmpty().trim()
            if (remoteId.isEmpty()) {
                throw IllegalStateException("提醒创建成功，但缺少远端标识")
            }
            return CreateApiResponse(
                remoteId = remoteId,
                scheduled = json.optBoolean("scheduled", false),
                warning = json.optString("warning").trim().takeIf { it.isNotBlank() }
            )
        } finally {
            connection.disconnect()
        }
    }

    data class CreateParams(
        val conversationId: String,
        val messageId: String,
        val messageServerSeq: Long?,
        val messageServerTimeMs: Long?,
        val messageSenderId: String?,
        val peerUserId: String?,
        val messageType: String,
        val messagePreview: String,
        val remindAtMs: Long
    )

    data class CreateResult(
        val remoteId: String,
        val scheduled: Boolean
    )

    private data class CreateApiResponse(
        val remoteId: String,
        val scheduled: Boolean,
        val warning: String?
    )

    /**
     * SimpleDateFormat is not thread-safe, so each call builds its own instance. For example, 0
     * formats as 1970-01-01T00:00:00.000Z.
     */
    private fun formatIsoUtc(timeMs: Long): String {
        return SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(timeMs))
    }
}
