/*
 * Sends a chat history as JSON to the backend's test-chat endpoint and reads the streamed reply,
 * splitting plain-text deltas from "__METADATA__:" lines. openConnection adds the stored session
 * credentials before sendTestChat writes the body. The response is read in 1024-char chunks into a
 * buffer, which a loop drains into onDelta text and onMetadata source counts, while
 * partialMarkerLength holds back a possibly split marker. onComplete runs only after the stream
 * ends without error, and the connection is disconnected in every case.
 */
package com.rennetro.app.ui.assistant

import android.content.Context
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

class TrainerKnowledgeTestRepository(
    private val context: Context
) {
    fun sendTestChat(
        messages: List<Map<String, String>>,
        onDelta: (String) -> Unit,
        onMetadata: (Map<String, Any?>) -> Unit,
        onComplete: () -> Unit
    ) {
        val connection = openConnection(
            url = URL("${baseUrl()}/api/user-law/test-chat"),
            method = "POST"
        )
        connection.doOutput = true
        // Zero means no read timeout, which replaces the 300_000 ms set in openConnection so that
        // a long streamed answer is not cut off.
        connection.readTimeout = 0
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept", "application/json")

        try {
            val payload = JSONObject()
                .put(
                    "messages",
                    JSONArray().apply {
                        messages.forEach { message ->
                            put(
                                JSONObject()
                                    .put("role", message["role"])
                                    .put("content", message["content"])
                            )
                        }
                    }
                )

            connection.outputStream.use { stream ->
                stream.write(payload.toString().toByteArray(Charsets.UTF_8))
            }

            // A non-2xx status throws IllegalStateException with the server's error body, or the
            // fixed message if that body is blank, so onComplete is skipped; the finally block
            // still disconnects.
            if (connection.responseCode !in 200..299) {
                val errorText = connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                error(errorText.ifBlank { "知识库测试请求失败" })
            }

            // The stream mixes plain text deltas with "__METADATA__:<json>\n" lines.
            var buffer = ""
            connection.inputStream.reader(Charsets.UTF_8).use { reader ->
                val chunk = CharArray(1024)
                while (true) {
                    val count = reader.read(chunk)
                    if (count == -1) break
                    if (count == 0) continue

                    buffer += String(chunk, 0, count)

                    while (buffer.isNotEmpty()) {
                        if (buffer.startsWith("__METADATA__:")) {
                            val lineBreakIndex = buffer.indexOf('\n')
                            // An unterminated metadata line stays buffered until a later chunk
                            // brings its newline.
                            if (lineBreakIndex < 0) break

                            val metadataLine = buffer.substring("__METADATA__:".length, lineBreakIndex)
                            val metadata = runCatching { JSONObject(metadataLine) }.getOrNull()
                            metadata?.let { json ->
                                val parsedMetadata = when {
                                    json.has("sourcesCount") -> mapOf("sourcesCount" to json.optInt("sourcesCount"))
                                    json.has("sources") && json.optJSONArray("sources") != null -> {
                                        mapOf("sourcesCount" to (json.optJSONArray("sources")?.length() ?: 0))
                                    }
                                    else -> emptyMap()
                                }
                                if (parsedMetadata.isNotEmpty()) {
                                    onMetadata(parsedMetadata)
                                }
                            }
                            buffer = buffer.substring(lineBreakIndex + 1)
                            continue
                        }

                        val markerIndex = buffer.indexOf("__METADATA__:")
                        if (markerIndex >= 0) {
                            val head = buffer.substring(0, markerIndex)
                            if (head.isNotEmpty()) {
                                onDelta(head)
                            }
                            // The buffer now starts at the marker, so the next pass takes the
                            // metadata branch.
                            buffer = buffer.substring(markerIndex)
                            continue
                        }

                        // Held-back characters may be the start of a marker split across chunks;
                        // for example "hello__MET" emits "hello" and keeps "__MET" (keep 5).
                        val keep = partialMarkerLength(buffer)
                        val text = buffer.substring(0, buffer.length - keep)
                        if (text.isNotEmpty()) {
                            onDelta(text)
                        }
                        buffer = buffer.substring(buffer.length - keep)
                        // With keep 0 the buffer is now empty and the loop ends anyway; with keep
                        // above 0 it waits for more input.
                        if (keep > 0) break
                    }
                }
            }

            // The buffer can only be left holding a metadata line with no closing newline, or a
            // trailing fragment that might have begun a marker; it is passed on as text.
            if (buffer.isNotEmpty()) {
                onDelta(buffer)
            }
            onComplete()
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The token and user id are trimmed, and blank values leave their headers out. The token goes
     * both as a Bearer header and as a URL-encoded lc_session cookie.
     */
    private fun openConnection(url: URL, method: String): HttpURLConnection {
        val token = AuthSessionStore.currentAccessToken(context).trim()
        val userId = AuthSessionStore.currentUserId(context).trim()
        return (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 30_000
            readTimeout = 300_000
            doInput = true
            if (token.isNotBlank()) {
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty(
                    "Cookie",
                    "lc_session=${URLEncoder.encode(token, Charsets.UTF_8.name())}"
                )
            }
            if (userId.isNotBlank()) {
                setRequestProperty("X-App-User-Id", userId)
            }
        }
    }

    private fun baseUrl(): String = AuthBackendConfig.baseUrl(context)

    private fun partialMarkerLength(text: String): Int {
        val marker = "__METADATA__:"
        // This checks the longest prefix first, capped at the marker length minus one, because a
        // full marker is already found by indexOf; for example "ab__" returns 2.
        for (length in minOf(marker.length - 1, text.length) downTo 1) {
            if (text.endsWith(marker.substring(0, length))) return length
        }
        return 0
    }
}
