/*
 * Calls the meeting history backend over HttpURLConnection to list, rename and delete meetings,
 * and maps the JSON replies into MeetingHistoryItem and MeetingHistoryPage. Each public call opens
 * its own connection through openConnection, which attaches the current session headers. It then
 * reads the body with readBytes, turns a non-2xx status into an exception whose message comes from
 * parseError, and disconnects in a finally block. All three wrap their work in runCatching, so
 * network, JSON and status failures come back as a failed Result instead of being thrown. The
 * calls block the calling thread while the network request runs.
 */
package com.rennetro.app.ui.assistant

import android.content.Context
import com.rennetro.app.R
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * 会议历史列表
 * - GET `/api/meetings/history`
 * - PATCH `/api/meetings/history/{meetingId}`
 * - DELETE `/api/meetings/history/{meetingId}`
 */
class MeetingMinutesRepository(private val context: Context) {

    /**
     * One row of the history list. Only meetingId is sure to be non-blank, because parseItem drops
     * entries without it; the other fields are null when missing or blank.
     */
    data class MeetingHistoryItem(
        val meetingId: String,
        val title: String?,
        val createdAt: String?,
        val mode: String?
    ) {
        /**
         * Falls back to a fixed placeholder when title is null, empty or whitespace only.
         */
        val displayTitle: String
            get() = title?.takeIf { it.isNotBlank() } ?: "未命名会议"

        /**
         * Maps the server's mode string to a label, and null or any unrecognised mode takes the
         * else branch. modeIcon and modeColor below switch on the same four values and must be
         * kept in step with this one.
         */
        val modeLabel: String
            get() = when (mode) {
                "screen" -> "系统录制"
                "mic" -> "线下录音"
                "link" -> "会议链接"
                "upload" -> "导入文件"
                else -> "会议"
            }

        val modeIcon: Int
            get() = when (mode) {
                "screen" -> R.raw.meeting_record_circle
                "mic" -> R.raw.meeting_microphone_circle_fill
                "link" -> R.raw.meeting_link_circle_fill
                "upload" -> R.raw.meeting_document_circle_fill
                else -> R.raw.meeting_person_wave_2_fill
            }

        val modeColor: Int
            get() = when (mode) {
                "screen" -> 0xFFAF52DE.toInt()
                "mic" -> 0xFFFF9500.toInt()
                "link" -> 0xFF0A84FF.toInt()
                "upload" -> 0xFF34C759.toInt()
                else -> 0xFF8E8E93.toInt()
            }
    }

    /**
     * nextCursor is what fetchMeetingHistory takes back as its cursor argument for the following
     * page. It is null when the server sent none.
     */
    data class MeetingHistoryPage(
        val items: List<MeetingHistoryItem>,
        val hasMore: Boolean,
        val nextCursor: String?
    )

    /**
     * take is sent as given, with no range check. The cursor is form-encoded, so a cursor of "a
     * b&c" goes out as a+b%26c and cannot break the query string.
     */
    fun fetchMeetingHistory(cursor: String? = null, take: Int = 20): Result<MeetingHistoryPage> = runCatching {
        val query = buildString {
            append("${baseUrl()}/api/meetings/history?take=$take")
            if (!cursor.isNullOrBlank()) {
                append("&cursor=")
                append(URLEncoder.encode(cursor, StandardCharsets.UTF_8.name()))
            }
        }
        val conn = openConnection(url = URL(query), method = "GET")
        try {
            val raw = String(readBytes(conn), StandardCharsets.UTF_8)
            // readBytes has already chosen the error stream for this status, so raw here is the
            // error body used for the message.
            if (conn.responseCode !in 200..299) {
                throw IllegalStateException(parseError(raw, conn.responseCode))
            }
            // An empty 2xx body counts as an empty last page rather than a parse error.
            if (raw.isBlank()) {
                return@runCatching MeetingHistoryPage(items = emptyList(), hasMore = false, nextCursor = null)
            }
            // A bare JSON array carries no paging information
            if (raw.trimStart().startsWith("[")) {
                return@runCatching MeetingHistoryPage(items = parseItems(JSONArray(raw)), hasMore = false, nextCursor = null)
            }
            // Paged replies are objects. A missing data array yields no items, and a missing
            // hasMore defaults to false, so paging stops.
            val json = JSONObject(raw)
            val array = json.optJSONArray("data") ?: JSONArray()
            val items = parseItems(array)
            val hasMore = json.optBoolean("hasMore", false)
            val next = json.optString("nextCursor").takeIf { it.isNotBlank() }
            MeetingHistoryPage(items = items, hasMore = hasMore, nextCursor = next)
        } finally {
            conn.disconnect()
        }
    }

    fun renameMeetingHistory(meetingId: String, title: String): Result<MeetingHistoryItem> = runCatching {
        val encodedId = URLEncoder.encode(meetingId, StandardCharsets.UTF_8.name())
        val conn = openConnection(
            url = URL("${baseUrl()}/api/meetings/history/$encodedId"),
            method = "PATCH"
        )
        // Output must be enabled and the body written before readBytes asks for responseCode.
        // Reading the status sends the request, and the body can no longer be added after that.
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        try {
            val body = JSONObject().put("title", title).toString()
            conn.outputStream.use { it.write(body.toByteArray(StandardCharsets.UTF_8)) }

            val raw = String(readBytes(conn), StandardCharsets.UTF_8)
            if (conn.responseCode !in 200..299) {
                throw IllegalStateException(parseError(raw, conn.responseCode))
            }
            val json = JSONObject(raw)
            // Accepts either a reply wrapping the item in data or the item itself at top level. If
            // neither yields a non-blank meetingId, the call fails.
            return@runCatching parseItem(json.optJSONObject("data")) ?: parseItem(json)
                ?: throw IllegalStateException("重命名响应异常")
        } finally {
            conn.disconnect()
        }
    }

    fun deleteMeetingHistory(meetingId: String): Result<Unit> = runCatching {
        val encodedId = URLEncoder.encode(meetingId, StandardCharsets.UTF_8.name())
        val conn = openConnection(
            url = URL("${baseUrl()}/api/meetings/history/$encodedId"),
            method = "DELETE"
        )
        try {
            // The body is read even on success but is only used to build the error message when
            // the status is not 2xx.
            val raw = String(readBytes(conn), StandardCharsets.UTF_8)
            if (conn.responseCode !in 200..299) {
                throw IllegalStateException(parseError(raw, conn.responseCode))
            }
            Unit
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Skips array entries that are not objects or lack a meetingId, so the result can be shorter
     * than the array without any error.
     */
    private fun parseItems(array: JSONArray): List<MeetingHistoryItem> {
        val out = mutableListOf<MeetingHistoryItem>()
        for (i in 0 until array.length()) {
            val item = array.optJSONObject(i) ?: continue
            val parsed = parseItem(item) ?: continue
            out.add(parsed)
        }
        return out
    }

    private fun parseItem(item: JSONObject?): MeetingHistoryItem? {
        if (item == null) return null
        val meetingId = item.optString("meetingId")
        if (meetingId.isBlank()) return null
        // The explicit isNull check keeps a JSON null title as null instead of reading it through
        // optString; an empty title also becomes null.
        val title = if (item.isNull("title")) null else item.optString("title").takeIf { it.isNotBlank() }
        val createdAt = item.optString("createdAt").takeIf { it.isNotBlank() }
        val mode = item.optString("mode").takeIf { it.isNotBlank() }
        return MeetingHistoryItem(meetingId = meetingId, title = title, createdAt = createdAt, mode = mode)
    }

    /**
     * Reads the token and user id from AuthSessionStore on every call, so a login or logout takes
     * effect on the next request. The token goes out both as a Bearer header and, form-encoded, as
     * a cookie. Values that are blank after trimming send neither header.
     */
    private fun openConnection(url: URL, method: String): HttpURLConnection {
        val authToken = AuthSessionStore.currentAccessToken(context).trim()
        val userId = AuthSessionStore.currentUserId(context).trim()

        return (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Connect and read waits are each capped at 30 seconds. A timeout throws and ends up
            // as a failed Result.
            connectTimeout = 30_000
            readTimeout = 30_000
            doInput = true
            setRequestProperty("Accept", "application/json")
            if (authToken.isNotBlank()) {
                setRequestProperty("Authorization", "Bearer $authToken")
                val encodedToken = URLEncoder.encode(authToken, StandardCharsets.UTF_8.name())
                setRequestProperty("Cookie", "lc_session=$encodedToken")
            }
            if (userId.isNotBlank()) {
                setRequestProperty("X-App-User-Id", userId)
            }
        }
    }

    private fun readBytes(conn: HttpURLConnection): ByteArray {
        // Asking for responseCode here sends the request if it has not gone yet. The error stream
        // can be null when there is no body, which yields an empty array.
        val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
        return stream?.use { input ->
            ByteArrayOutputStream().use { output ->
                input.copyTo(output)
                output.toByteArray()
            }
        } ?: ByteArray(0)
    }

    /**
     * Prefers an error field, then message, from a JSON body. A blank, non-JSON or field-less body
     * gives a generic message carrying the code; for example, an HTML page with status 502 yields
     * one ending in (502).
     */
    private fun parseError(payload: String, statusCode: Int): String {
        val json = runCatching { JSONObject(payload) }.getOrNull()
        if (json != null) {
            val error = json.optString("error").ifBlank { json.optString("message") }
            if (error.isNotBlank()) return error
        }
        return "服务错误($statusCode)"
    }

    /**
     * Resolved on every request, so a change in AuthBackendConfig applies to the next call.
     */
    private fun baseUrl(): String {
        return AuthBackendConfig.baseUrl(context)
    }
}
