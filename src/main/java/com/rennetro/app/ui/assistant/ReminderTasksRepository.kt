/*
 * Talks to the backend's task and chat-reminder endpoints over HttpURLConnection and turns the
 * JSON replies into the two item types. Every public call opens its own connection through
 * openConnection, which attaches the current session token. Where there is a body, the call writes
 * it first, then reads the reply through readBytes, rejects any status outside 200–299 with text
 * from parseError, and disconnects in finally. Work runs on the calling thread, so callers must
 * stay off the Android main thread, where network access is refused. Exceptions are caught by
 * runCatching and come back as a failed Result. Nothing is kept between calls except the Context
 * used to look up the base URL and the token.
 */
package com.rennetro.app.ui.assistant

import android.content.Context
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

class ReminderTasksRepository(private val context: Context) {
    /**
     * One task as the server returns it. Status, scope and the timestamps stay as raw strings and
     * are never parsed here, and optional fields are null rather than blank.
     */
    data class ReminderTaskItem(
        val id: String,
        val scope: String?,
        val meetingId: String?,
        val meetingTitle: String?,
        val title: String,
        val status: String?,
        val source: String?,
        val assigneeName: String?,
        val assigneeRole: String?,
        val dueAt: String?,
        val createdAt: String?,
        val updatedAt: String?
    )

    /**
     * One reminder set on a chat message. conversationId and messageId are never null but may be
     * empty when the server omits them, while the other optional fields follow the null-for-blank
     * rule of optNonBlankString.
     */
    data class ChatReminderItem(
        val id: String,
        val conversationId: String,
        val messageId: String,
        val messageSenderId: String?,
        val peerUserId: String?,
        val messageType: String?,
        val messagePreview: String?,
        val remindAt: String?,
        val status: String?,
        val triggeredAt: String?,
        val dismissedAt: String?,
        val createdAt: String?,
        val updatedAt: String?
    )

    /**
     * Fetches every task in one request with no paging. A reply without a data array yields an
     * empty list, and entries that are not objects or have no id are dropped silently.
     */
    fun fetchAllReminderTasks(): Result<List<ReminderTaskItem>> {
        return runCatching {
            val connection = openConnection(
                url = URL("${baseUrl()}/api/tasks/all"),
                method = "GET"
            )
            try {
                // readBytes asks for the response code, which sends the request. The body is read
                // for both outcomes so that parseError can use it on failure.
                val body = readBytes(connection).toString(Charsets.UTF_8)
                val code = connection.responseCode
                if (code !in 200..299) throw IllegalStateException(parseError(body, connection.responseCode))

                // A 2xx body that is not a JSON object throws here and becomes a failed Result.
                val arr = JSONObject(body).optJSONArray("data") ?: JSONArray()
                buildList {
                    for (i in 0 until arr.length()) {
                        parseReminderTask(arr.optJSONObject(i))?.let(::add)
                    }
                }
            } finally {
                connection.disconnect()
            }
        }
    }

    fun createPersonalReminderTask(
        title: String,
        assigneeName: String?,
        assigneeRole: String?,
        dueAt: String?,
        status: String?
    ): Result<ReminderTaskItem> {
        return runCatching {
            val connection = openConnection(
                url = URL("${baseUrl()}/api/tasks/personal/create"),
                method = "POST"
            ).apply {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }

            try {
                val payload = JSONObject().apply {
                    put("title", title)
                    put("assigneeName", assigneeName ?: "")
                    put("assigneeRole", assigneeRole ?: "")
                    put("dueAt", dueAt ?: "")
                    put("status", status ?: "todo")
                    put("source", "manual")
                }
                // The body has to be written before readBytes touches responseCode, since asking
                // for the code commits the request and the output stream can't be opened after
                // that.
                connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }

                val body = readBytes(connection).toString(Charsets.UTF_8)
                val code = connection.responseCode
                if (code !in 200..299) throw IllegalStateException(parseError(body, connection.responseCode))
                val data = JSONObject(body).optJSONObject("data")
                parseReminderTask(data?.optJSONObject("task"))
                    ?: throw IllegalStateException("提醒创建失败")
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * Partial update: only taskId and the non-null arguments are sent, so a null leaves that field
     * as the server has it. For example, passing only status = done sends just taskId and status.
     */
    fun updatePersonalReminderTask(
        taskId: String,
        title: String? = null,
        assigneeName: String? = null,
        assigneeRole: String? = null,
        dueAt: String? = null,
        status: String? = null
    ): Result<ReminderTaskItem> {
        return runCatching {
            val connection = openConnection(
                url = URL("${baseUrl()}/api/tasks/personal/update"),
                method = "PATCH"
            ).apply {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }

            try {
                val payload = JSONObject().apply {
                    put("taskId", taskId)
                    title?.let { put("title", it) }
                    assigneeName?.let { put("assigneeName", it) }
                    assigneeRole?.let { put("assigneeRole", it) }
                    dueAt?.let { put("dueAt", it) }
                    status?.let { put("status", it) }
                }
                connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }

                val body = readBytes(connection).toString(Charsets.UTF_8)
                val code = connection.responseCode
                if (code !in 200..299) throw IllegalStateException(parseError(body, connection.responseCode))
                val data = JSONObject(body).optJSONObject("data")
                parseReminderTask(data?.optJSONObject("task"))
                    ?: throw IllegalStateException("提醒更新失败")
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * The id travels in a JSON body of a DELETE request. The reply body is only used for error
     * text, so a success always yields true.
     */
    fun deletePersonalReminderTask(taskId: String): Result<Boolean> {
        return runCatching {
            val connection = openConnection(
                url = URL("${baseUrl()}/api/tasks/personal/delete"),
                method = "DELETE"
            ).apply {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }

            try {
                val payload = JSONObject().put("taskId", taskId)
                connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }

                val body = readBytes(connection).toString(Charsets.UTF_8)
                val code = connection.responseCode
                if (code !in 200..299) throw IllegalStateException(parseError(body, connection.responseCode))
                true
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * limit goes into the query string as given, and status=all asks for reminders of every
     * status. Unlike the task list, the array is read from items.
     */
    fun fetchChatReminders(limit: Int = 200): Result<List<ChatReminderItem>> {
        return runCatching {
            val connection = openConnection(
                url = URL("${baseUrl()}/api/im/reminders?status=all&limit=$limit"),
                method = "GET"
            )
            try {
                val body = readBytes(connection).toString(Charsets.UTF_8)
                val code = connection.responseCode
                if (code !in 200..299) throw IllegalStateException(parseError(body, connection.responseCode))

                val arr = JSONObject(body).optJSONArray("items") ?: JSONArray()
                buildList {
                    for (i in 0 until arr.length()) {
                        parseChatReminder(arr.optJSONObject(i))?.let(::add)
                    }
                }
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * Unlike the task update, a reply without an item object, or with an item lacking an id, gives
     * a successful Result holding null rather than a failure.
     */
    fun updateChatReminderStatus(reminderId: String, status: String): Result<ChatReminderItem?> {
        return runCatching {
            val connection = openConnection(
                url = URL("${baseUrl()}/api/im/reminders/$reminderId"),
                method = "PATCH"
            ).apply {
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }

            try {
                val payload = JSONObject().put("status", status)
                connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }

                val body = readBytes(connection).toString(Charsets.UTF_8)
                val code = connection.responseCode
                if (code !in 200..299) throw IllegalStateException(parseError(body, connection.responseCode))
                val item = JSONObject(body).optJSONObject("item")
                parseChatReminder(item)
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * There is no request body and no doOutput, so the DELETE goes out as soon as readBytes asks
     * for the response code.
     */
    fun deleteChatReminder(reminderId: String): Result<Boolean> {
        return runCatching {
            val connection = openConnection(
                url = URL("${baseUrl()}/api/im/reminders/$reminderId"),
                method = "DELETE"
            )
            try {
                val body = readBytes(connection).toString(Charsets.UTF_8)
                val code = connection.responseCode
                if (code !in 200..299) throw IllegalStateException(parseError(body, connection.responseCode))
                true
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * A missing or blank id returns null, and callers drop such entries. Blank optional fields
     * or JSON-null become null, and a blank title falls back to a fixed placeholder.
     */
    private fun parseReminderTask(item: JSONObject?): ReminderTaskItem? {
        val obj = item ?: return null
        // optString gives the text form of a numeric id, so 42 becomes "42". Trimming makes an
        // all-space id count as missing.
        val id = obj.optString("id").trim()
        if (id.isEmpty()) return null
        return ReminderTaskItem(
            id = id,
            scope = obj.optNonBlankString("scope"),
            meetingId = obj.optNonBlankString("meetingId"),
            meetingTitle = obj.optNonBlankString("meetingTitle"),
            title = obj.optNonBlankString("title") ?: "未命名任务",
            status = obj.optNonBlankString("status"),
            source = obj.optNonBlankString("source"),
            assigneeName = obj.optNonBlankString("assigneeName"),
            assigneeRole = obj.optNonBlankString("assigneeRole"),
            dueAt = obj.optNonBlankString("dueAt"),
            createdAt = obj.optNonBlankString("createdAt"),
            updatedAt = obj.optNonBlankString("updatedAt")
        )
    }

    private fun parseChatReminder(item: JSONObject?): ChatReminderItem? {
        val obj = item ?: return null
        val id = obj.optString("id").trim()
        if (id.isEmpty()) return null
        return ChatReminderItem(
            id = id,
            conversationId = obj.optString("conversationId").orEmpty(),
            messageId = obj.optString("messageId").orEmpty(),
            messageSenderId = obj.optNonBlankString("messageSenderId"),
            peerUserId = obj.optNonBlankString("peerUserId"),
            messageType = obj.optNonBlankString("messageType"),
            messagePreview = obj.optNonBlankString("messagePreview"),
            remindAt = obj.optNonBlankString("remindAt"),
            status = obj.optNonBlankString("status"),
            triggeredAt = obj.optNonBlankString("triggeredAt"),
            dismissedAt = obj.optNonBlankString("dismissedAt"),
            createdAt = obj.optNonBlankString("createdAt"),
            updatedAt = obj.optNonBlankString("updatedAt")
        )
    }

    /**
     * The token is read on every call, so a token changed between calls is picked up. A blank
     * token sends neither auth header. Otherwise the same token goes out both as a bearer header
     * and as the lc_session cookie.
     */
    private fun openConnection(url: URL, method: String): HttpURLConnection {
        val token = AuthSessionStore.currentAccessToken(context)
        return (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Both limits are in milliseconds, so a stalled connect or read fails after 20 seconds
            // and surfaces as a failed Result.
            connectTimeout = 20_000
            readTimeout = 20_000
            setRequestProperty("Accept", "application/json")
            if (token.isNotBlank()) {
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Cookie", "lc_session=$token")
            }
        }
    }

    private fun baseUrl(): String = AuthBackendConfig.baseUrl(context)

    private fun readBytes(connection: HttpURLConnection): ByteArray {
        // Error responses carry their body on the error stream, if there is one.
        val stream = if (connection.responseCode in 200..399) {
            connection.inputStream
        } else {
            // errorStream is null when the reply has no body. getInputStream then throws for codes
            // of 400 and up, so the caller reports that IOException instead of a parseError
            // message.
            connection.errorStream ?: connection.inputStream
        }
        return stream.use { it.readBytes() }
    }

    /**
     * Prefers error, then message, then a fixed text ending in the code. For example, a body with
     * message set to denied and code 403 gives denied, while an empty or non-JSON body with code
     * 502 gives the fixed text holding 502.
     */
    private fun parseError(payload: String, code: Int): String {
        return runCatching {
            val json = JSONObject(payload)
            json.optString("error").ifBlank { json.optString("message").ifBlank { "请求失败（$code）" } }
        }.getOrElse { "请求失败（$code）" }
    }
}

// A JSON null reads as absent, not as the text "null".
internal fun JSONObject.optNonBlankString(key: String): String? =
    if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }
