/*
 * Wraps a JSON-over-HTTP backend for one meeting's note, recording, transcript, minutes and tasks,
 * and turns each call into a blocking request that returns a Kotlin Result. Every request takes
 * the same path: openConnection builds a fresh HttpURLConnection carrying the session token and
 * user id, and the method writes a JSON or multipart body when there is one. readBytes then sends
 * the request and collects the success or error body, and parseError turns a non-2xx code into an
 * IllegalStateException message. The parse helpers map the server JSON into the nested data
 * classes, and nothing is cached between calls. Calls block on network I/O, so they must run off
 * the Android main thread.
 */
package com.rennetro.app.ui.assistant

import android.content.Context
import android.util.Log
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds only the Context, which is used on every request to read the backend base URL and the
 * current session, so a sign-in change takes effect on the next call without rebuilding the
 * repository.
 */
class MeetingDetailRepository(
    private val context: Context
) {

    /**
     * Note as returned by the notes endpoints; parseMeetingNote builds it, so any field that is
     * absent or blank in the JSON arrives as null.
     */
    data class MeetingNoteItem(
        val id: String?,
        val meetingId: String?,
        val title: String?,
        val status: String?,
        val contentHtml: String?,
        val contentText: String?,
        val createdAt: String?,
        val updatedAt: String?
    )

    /**
     * Recording metadata read from the data object of the recording lookup; fileSize and duration
     * are null only when the key is absent, and 0 when the key is present but not numeric.
     */
    data class MeetingRecordingItem(
        val meetingId: String?,
        val url: String?,
        val fileName: String?,
        val fileSize: Int?,
        val mimeType: String?,
        val title: String?,
        val mode: String?,
        val duration: Int?,
        val createdAt: String?,
        val updatedAt: String?
    )

    /**
     * One transcript line; startMs and endMs are milliseconds. externalId is the key that the
     * segment update and delete endpoints take, and the parsers fill it from externalId, falling
     * back to id, so a segment whose server row has only an id still gets a usable key.
     */
    data class TranscriptSegmentItem(
        val id: String?,
        val externalId: String?,
        val speakerKey: String?,
        val speakerName: String?,
        val startMs: Int?,
        val endMs: Int?,
        val text: String?
    )

    /**
     * Saved minutes, read from the top-level minute object of the minutes lookup rather than from
     * a data envelope.
     */
    data class MeetingMinuteItem(
        val id: String?,
        val meetingId: String?,
        val minutesMarkdown: String?,
        val modelName: String?
    )

    data class MeetingTaskItem(
        val id: String?,
        val meetingId: String?,
        val title: String?,
        val assigneeName: String?,
        val assigneeRole: String?,
        val dueAt: String?,
        val status: String?,
        val source: String?
    )

    /**
     * Aggregate built by fetchMeetingDetail; note and minutes are null when the server has none,
     * while transcript and tasks are empty lists, never null.
     */
    data class MeetingDetailPayload(
        val note: MeetingNoteItem?,
        val transcript: List<TranscriptSegmentItem>,
        val minutes: MeetingMinuteItem?,
        val tasks: List<MeetingTaskItem>
    )

    /**
     * ok comes from the JSON ok flag and defaults to true, because a non-2xx response has already
     * thrown before this is built.
     */
    data class RecordingUploadResult(
        val ok: Boolean,
        val url: String?,
        val size: Int?,
        val mimeType: String?
    )

    /**
     * Runs four blocking requests one after another: note, transcript, minutes, tasks. The first
     * one that throws stops the rest and the whole Result becomes a failure, so a partial payload
     * is never returned. Total time is the sum of the four round trips, each bounded by the
     * 30-second timeouts set in openConnection.
     */
    fun fetchMeetingDetail(meetingId: String): Result<MeetingDetailPayload> {
        return runCatching {
            MeetingDetailPayload(
                note = fetchMeetingNoteInternal(meetingId),
                transcript = fetchTranscriptInternal(meetingId),
                minutes = fetchMinutesInternal(meetingId),
                tasks = fetchTasksInternal(meetingId)
            )
        }
    }

    /**
     * Creates or updates a note: with a null or blank noteId the body omits the noteId key,
     * otherwise it includes it. Returns the note parsed from the response's data object, and a 2xx
     * reply without a data object becomes a failure with a fixed message.
     */
    fun upsertMeetingNote(
        noteId: String?,
        meetingId: String,
        title: String,
        contentHtml: String
    ): Result<MeetingNoteItem> {
        return runCatching {
            val connection = openConnection(
                url = URL("${baseUrl()}/api/meetings/notes/upsert"),
                method = "POST"
            )
            // The finally block disconnects even when writing, reading or parsing throws; every
            // request method repeats this shape.
            try {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                val body = JSONObject().apply {
                    put("title", title)
                    put("contentHtml", contentHtml)
                    put("meetingId", meetingId)
                    if (!noteId.isNullOrBlank()) {
                        put("noteId", noteId)
                    }
                }.toString()
                // use closes the request stream, which completes the body before readBytes asks
                // for the response code.
                connection.outputStream.use { output ->
                    output.write(body.toByteArray(StandardCharsets.UTF_8))
                }
                // Reading before the status check means the error body is already in hand for
                // parseError when the code is not 2xx.
                val payload = readBytes(connection).toString(StandardCharsets.UTF_8)
                if (connection.responseCode !in 200..299) {
                    throw IllegalStateException(parseError(payload, connection.responseCode))
                }
                // JSONObject throws on a 2xx body that is not JSON, and runCatching turns that
                // into a failure.
                val json = JSONObject(payload)
                parseMeetingNote(json.optJSONObject("data"))
                    ?: throw IllegalStateException("笔记保存失败")
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * Returns success with null when the response has no data object, so an absent recording is
     * distinct from a failed request.
     */
    fun fetchMeetingRecording(meetingId: String): Result<MeetingRecordingItem?> {
        return runCatching {
            val connection = openConnection(
                url = URL("${baseUrl()}/api/meetings/recording/get"),
                method = "POST"
            )
            try {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { output ->
                    output.write(JSONObject().put("meetingId", meetingId).toString().toByteArray(StandardCharsets.UTF_8))
                }
                val payload = readBytes(connection).toString(StandardCharsets.UTF_8)
                if (connection.responseCode !in 200..299) {
                    throw IllegalStateException(parseError(payload, connection.responseCode))
                }
                val json = JSONObject(payload)
                parseMeetingRecording(json.optJSONObject("data"))
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * The signed url is read from the top level of the response, not from a data object as in the
     * lookup above. A missing or blank url yields success with null.
     */
    fun fetchMeetingRecordingSignedUrl(meetingId: String): Result<String?> {
        return runCatching {
            val connection = openConnection(
                url = URL("${baseUrl()}/api/meetings/recording/sign"),
                method = "POST"
            )
            try {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { output ->
                    output.write(JSONObject().put("meetingId", meetingId).toString().toByteArray(StandardCharsets.UTF_8))
                }
                val payload = readBytes(connection).toString(StandardCharsets.UTF_8)
                if (connection.responseCode !in 200..299) {
                    throw IllegalStateException(parseError(payload, connection.responseCode))
                }
                val json = JSONObject(payload)
                json.optString("url").takeIf { it.isNotBlank() }
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * Sends the note text and the transcript to the generation endpoint and returns the markdown
     * concatenated from its streamed reply.
     */
    fun generateMeetingMinutes(
        meetingId: String,
        noteText: String,
        segments: List<TranscriptSegmentItem>
    ): Result<String> {
        return runCatching {
            val connection = openConnection(
                url = URL("${baseUrl()}/api/meetings/minutes/generate"),
                method = "POST"
            )
            try {
                connection.doOutput = true
                // Ten minutes (10 * 60 * 1000 = 600,000 ms) instead of the 30-second default,
                // because the whole streamed response is read in one go before parsing.
                connection.readTimeout = 10 * 60 * 1000
                connection.setRequestProperty("Content-Type", "application/json")
                val segmentsArray = JSONArray()
                // Null segment fields are filled before sending: speakerName gets a fixed
                // placeholder label, text becomes empty and missing times become 0, so every
                // object carries all four keys.
                segments.forEach { segment ->
                    segmentsArray.put(
                        JSONObject().apply {
                            put("speakerName", segment.speakerName ?: "未知说话人")
                            put("text", segment.text ?: "")
                            put("startMs", segment.startMs ?: 0)
                            put("endMs", segment.endMs ?: 0)
                        }
                    )
                }
                val body = JSONObject().apply {
                    put("meetingId", meetingId)
                    put("noteText", noteText)
                    put("segments", segmentsArray)
                }.toString()
                connection.outputStream.use { output ->
                    output.write(body.toByteArray(StandardCharsets.UTF_8))
                }
                val payload = readBytes(connection).toString(StandardCharsets.UTF_8)
                if (connection.responseCode !in 200..299) {
                    throw IllegalStateException(parseError(payload, connection.responseCode))
                }
                // The body is event-stream text, not a single JSON object, so it goes through
                // parseStreamingMarkdown; an error event inside a 2xx response still fails the
                // Result.
                parseStreamingMarkdown(payload)
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * The Result is true on any 2xx status; the response body is read but not inspected.
     */
    fun saveMeetingMinutes(
        meetingId: String,
        minutesMarkdown: String
    ): Result<Boolean> {
        return runCatching {
            val connection = openConnection(
                url = URL("${baseUrl()}/api/meetings/minutes/save"),
                method = "POST"
            )
            try {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                val body = JSONObject().apply {
                    put("meetingId", meetingId)
                    put("minutesMarkdown", minutesMarkdown)
                }.toString()
                connection.outputStream.use { output ->
                    output.write(body.toByteArray(StandardCharsets.UTF_8))
                }
                val payload = readBytes(connection).toString(StandardCharsets.UTF_8)
                if (connection.responseCode !in 200..299) {
                    throw IllegalStateException(parseError(payload, connection.responseCode))
                }
                true
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * Same request shape and ten-minute read timeout as generateMeetingMinutes, but the reply is
     * plain JSON whose data.tasks array is parsed. A missing data or tasks key yields an empty
     * list rather than a failure.
     */
    fun generateMeetingTasks(
        meetingId: String,
        noteText: String,
        segments: List<TranscriptSegmentItem>
    ): Result<List<MeetingTaskItem>> {
        return runCatching {
            val connection = openConnection(
                url = URL("${baseUrl()}/api/meetings/tasks/generate"),
                method = "POST"
            )
            try {
                connection.doOutput = true
                connection.readTimeout = 10 * 60 * 1000
                connection.setRequestProperty("Content-Type", "application/json")
                val segmentsArray = JSONArray()
                segments.forEach { segment ->
                    segmentsArray.put(
                        JSONObject().apply {
                            put("speakerName", segment.speakerName ?: "未知说话人")
                            put("text", segment.text ?: "")
                            put("startMs", segment.startMs ?: 0)
                            put("endMs", segment.endMs ?: 0)
                        }
                    )
                }
                val body = JSONObject().apply {
                    put("meetingId", meetingId)
                    put("noteText", noteText)
                    put("segments", segmentsArray)
                }.toString()
                connection.outputStream.use { output ->
                    output.write(body.toByteArray(StandardCharsets.UTF_8))
                }
                val payload = readBytes(connection).toString(StandardCharsets.UTF_8)
                if (connection.responseCode !in 200..299) {
                    throw IllegalStateException(parseError(payload, connection.responseCode))
                }
                val json = JSONObject(payload)
                val data = json.optJSONObject("data")
                parseTasksArray(data?.optJSONArray("tasks"))
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * Sends the whole task list in one request and returns the list that the server sends back
     * under data.tasks. replaceAiOnly is passed through as given and defaults to true.
     */
    fun saveMeetingTasks(
        meetingId: String,
        tasks: List<MeetingTaskItem>,
        replaceAiOnly: Boolean = true
    ): Result<List<MeetingTaskItem>> {
        return runCatching {
            val connection = openConnection(
                url = URL("${baseUrl()}/api/meetings/tasks/save"),
                method = "POST"
            )
            try {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                val tasksArray = JSONArray()
                tasks.forEach { task ->
                    tasksArray.put(
                        JSONObject().apply {
                            // Tasks without an id are sent without the key, so tasks that have an
                            // id and tasks that lack one can share one list.
                            if (!task.id.isNullOrBlank()) {
                                put("id", task.id)
                            }
                            // A task's own meetingId wins; otherwise the method's meetingId is
                            // used, so every task object carries one.
                            if (!task.meetingId.isNullOrBlank()) {
                                put("meetingId", task.meetingId)
                            } else {
                                put("meetingId", meetingId)
                            }
                            put("title", task.title ?: "")
                            put("assigneeName", task.assigneeName ?: "")
                            put("assigneeRole", task.assigneeRole ?: "")
                            put("dueAt", task.dueAt ?: "")
                            put("status", task.status ?: "todo")
                            put("source", task.source ?: "ai")
                        }
                    )
                }
                val body = JSONObject().apply {
                    put("meetingId", meetingId)
                    put("replaceAiOnly", replaceAiOnly)
                    put("tasks", tasksArray)
                }.toString()
                connection.outputStream.use { output ->
                    output.write(body.toByteArray(StandardCharsets.UTF_8))
                }
                val payload = readBytes(connection).toString(StandardCharsets.UTF_8)
                if (connection.responseCode !in 200..299) {
                    throw IllegalStateException(parseError(payload, connection.responseCode))
                }
                val json = JSONObject(payload)
                val data = json.optJSONObject("data")
                parseTasksArray(data?.optJSONArray("tasks"))
            } finally {
                connection.disconnect()
            }
        }
    }

    fun createMeetingTask(
        meetingId: String,
        title: String,
        assigneeName: String?,
        assigneeRole: String?,
        dueAt: String?,
        status: String?
    ): Result<MeetingTaskItem> {
        return runCatching {
            val connection = openConnection(
                url = URL("${baseUrl()}/api/meetings/tasks/create"),
                method = "POST"
            )
            try {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                val body = JSONObject().apply {
                    put("meetingId", meetingId)
                    put("title", title)
                    put("assigneeName", assigneeName ?: "")
                    put("assigneeRole", assigneeRole ?: "")
                    put("dueAt", dueAt ?: "")
                    put("status", status ?: "todo")
                    put("source", "manual")
                }.toString()
                connection.outputStream.use { output ->
                    output.write(body.toByteArray(StandardCharsets.UTF_8))
                }
                val payload = readBytes(connection).toString(StandardCharsets.UTF_8)
                if (connection.responseCode !in 200..299) {
                    throw IllegalStateException(parseError(payload, connection.responseCode))
                }
                val json = JSONObject(payload)
                parseMeetingTask(json.optJSONObject("data"))
                    ?: throw IllegalStateException("添加任务失败")
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * Partial update: only non-null arguments are added to the body, so a null argument omits that
     * key entirely, while an empty string is still sent as a value.
     */
    fun updateMeetingTask(
        meetingId: String,
        taskId: String,
        title: String? = null,
        assigneeName: String? = null,
        assigneeRole: String? = null,
        dueAt: String? = null,
        status: String? = null
    ): Result<Boolean> {
        return runCatching {
            val connection = openConnection(
                url = URL("${baseUrl()}/api/meetings/tasks/update"),
                method = "PATCH"
            )
            try {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                val body = JSONObject().apply {
                    put("meetingId", meetingId)
                    put("taskId", taskId)
                    if (title != null) put("title", title)
                    if (assigneeName != null) put("assigneeName", assigneeName)
                    if (assigneeRole != null) put("assigneeRole", assigneeRole)
                    if (dueAt != null) put("dueAt", dueAt)
                    if (status != null) put("status", status)
                }.toString()
                connection.outputStream.use { output ->
                    output.write(body.toByteArray(StandardCharsets.UTF_8))
                }
                val payload = readBytes(connection).toString(StandardCharsets.UTF_8)
                if (connection.responseCode !in 200..299) {
                    throw IllegalStateException(parseError(payload, connection.responseCode))
                }
                true
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * DELETE carries its target in a JSON body rather than in the query string, so doOutput stays
     * on as it does for the POST calls.
     */
    fun deleteMeetingTask(meetingId: String, taskId: String): Result<Boolean> {
        return runCatching {
            val connection = openConnection(
                url = URL("${baseUrl()}/api/meetings/tasks/delete"),
                method = "DELETE"
            )
            try {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                val body = JSONObject().apply {
                    put("meetingId", meetingId)
                    put("taskId", taskId)
                }.toString()
                connection.outputStream.use { output ->
                    output.write(body.toByteArray(StandardCharsets.UTF_8))
                }
                val payload = readBytes(connection).toString(StandardCharsets.UTF_8)
                if (connection.responseCode !in 200..299) {
                    throw IllegalStateException(parseError(payload, connection.responseCode))
                }
                true
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * Streams the file as multipart/form-data: a meetingId text part followed by a file part, then
     * the closing delimiter.
     */
    fun uploadMeetingRecording(
        meetingId: String,
        file: File,
        mimeType: String
    ): Result<RecordingUploadResult> {
        return runCatching {
            // The boundary must not occur inside the parts, and the millisecond timestamp makes it
            // differ from one upload to the next.
            val boundary = "Boundary-${System.currentTimeMillis()}"
            val connection = openConnection(
                url = URL("${baseUrl()}/api/meetings/recording/upload"),
                method = "POST"
            )
            try {
                connection.doOutput = true
                // One hour to read the reply and 60 seconds to connect, both longer than
                // openConnection's 30-second defaults, because large recordings take long to send
                // and process.
                connection.readTimeout = 60 * 60 * 1000
                connection.connectTimeout = 60 * 1000
                // Chunked mode sends the body in 64 KiB (65,536-byte) pieces as it is written.
                // Without it HttpURLConnection buffers the whole body in memory to compute
                // Content-Length, which for a long recording could exhaust the heap.
                connection.setChunkedStreamingMode(65536)
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                DataOutputStream(connection.outputStream).use { output ->
                    writeFormField(output, boundary, "meetingId", meetingId)
                    writeFileField(output, boundary, "file", file.name, mimeType, file)
                    // The closing delimiter ends with two extra dashes and must come after the
                    // last part, or the server cannot tell that the body has ended.
                    output.writeBytes("--$boundary--\r\n")
                    output.flush()
                }
                val payload = readBytes(connection).toString(StandardCharsets.UTF_8)
                if (connection.responseCode !in 200..299) {
                    throw IllegalStateException(parseError(payload, connection.responseCode))
                }
                val json = JSONObject(payload)
                // size is null only when the key is absent.
                RecordingUploadResult(
                    ok = json.optBoolean("ok", connection.responseCode in 200..299),
                    url = json.optString("url").takeIf { it.isNotBlank() },
                    size = if (json.has("size")) json.optInt("size") else null,
                    mimeType = json.optString("mimeType").takeIf { it.isNotBlank() }
                )
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * Records metadata for a recording by url; no file bytes are sent here. The Result is true on
     * any 2xx status, and the body is not inspected.
     */
    fun saveMeetingRecording(
        meetingId: String,
        ossUrl: String,
        fileSize: Int,
        mimeType: String,
        mode: String,
        duration: Int
    ): Result<Boolean> {
        return runCatching {
            val connection = openConnection(
                url = URL("${baseUrl()}/api/meetings/recording/save"),
                method = "POST"
            )
            try {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                val body = JSONObject().apply {
                    put("meetingId", meetingId)
                    put("url", ossUrl)
                    put("fileSize", fileSize)
                    put("mimeType", mimeType)
                    put("mode", mode)
                    put("duration", duration)
                }.toString()
                connection.outputStream.use { output ->
                    output.write(body.toByteArray(StandardCharsets.UTF_8))
                }
                val payload = readBytes(connection).toString(StandardCharsets.UTF_8)
                if (connection.responseCode !in 200..299) {
                    throw IllegalStateException(parseError(payload, connection.responseCode))
                }
                true
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * Starts transcription with a ten-minute read timeout and returns the segments from the
     * top-level data array. Entries that are not objects are skipped, and a missing array yields
     * an empty list.
     */
    fun startTranscription(meetingId: String): Result<List<TranscriptSegmentItem>> {
        return runCatching {
            val connection = openConnection(
                url = URL("${baseUrl()}/api/meetings/transcribe"),
                method = "POST"
            )
            try {
                connection.doOutput = true
                connection.readTimeout = 10 * 60 * 1000
                connection.setRequestProperty("Content-Type", "application/json")
                connection.outputStream.use { output ->
                    output.write(JSONObject().put("meetingId", meetingId).toString().toByteArray(StandardCharsets.UTF_8))
                }
                val payload = readBytes(connection).toString(StandardCharsets.UTF_8)
                if (connection.responseCode !in 200..299) {
                    throw IllegalStateException(parseError(payload, connection.responseCode))
                }
                val json = JSONObject(payload)
                val array = json.optJSONArray("data")
                val list = mutableListOf<TranscriptSegmentItem>()
                if (array != null) {
                    for (i in 0 until array.length()) {
                        val item = array.optJSONObject(i) ?: continue
                        // Field mapping matches fetchTranscriptInternal: externalId falls back to
                        // id, speakerKey falls back to speakerId, and startMs and endMs are null
                        // only when absent.
                        list.add(
                            TranscriptSegmentItem(
                                id = item.optString("id").takeIf { it.isNotBlank() },
                                externalId = item.optString("externalId").takeIf { it.isNotBlank() } ?: item.optString("id").takeIf { it.isNotBlank() },
                                speakerKey = item.optString("speakerKey").takeIf { it.isNotBlank() } ?: item.optString("speakerId").takeIf { it.isNotBlank() },
                                speakerName = item.optString("speakerName").takeIf { it.isNotBlank() },
                                startMs = if (item.has("startMs")) item.optInt("startMs") else null,
                                endMs = if (item.has("endMs")) item.optInt("endMs") else null,
                                text = item.optString("text").takeIf { it.isNotBlank() }
                            )
                        )
                    }
                }
                list
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * Sends every segment under the field names that the transcript parsers read back, and returns
     * true on any 2xx status.
     */
    fun saveMeetingTranscript(meetingId: String, segments: List<TranscriptSegmentItem>): Result<Boolean> {
        return runCatching {
            val connection = openConnection(
                url = URL("${baseUrl()}/api/meetings/transcribe/save"),
                method = "POST"
            )
            try {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                val array = JSONArray()
                segments.forEach { seg ->
                    array.put(
                        JSONObject().apply {
                            // The id is taken from externalId, then from id, then from a random
                            // UUID, so every sent segment has an id even when it was built
                            // locally. A segment with a null externalId and an id of s1 is sent
                            // with id s1.
                            put("id", seg.externalId ?: seg.id ?: UUID.randomUUID().toString())
                            // speakerKey goes out as speakerId, the fallback name the parsers
                            // read, so a saved transcript reads back with the same speaker key.
                            put("speakerId", seg.speakerKey ?: "")
                            put("speakerName", seg.speakerName ?: "")
                            // A missing start becomes 0, but a missing end is sent as JSON null,
                            // so the key is present with no value instead of a made-up 0.
                            put("startMs", seg.startMs ?: 0)
                            put("endMs", seg.endMs ?: JSONObject.NULL)
                            put("text", seg.text ?: "")
                        }
                    )
                }
                val body = JSONObject().apply {
                    put("meetingId", meetingId)
                    put("segments", array)
                }.toString()
                connection.outputStream.use { output ->
                    output.write(body.toByteArray(StandardCharsets.UTF_8))
                }
                val payload = readBytes(connection).toString(StandardCharsets.UTF_8)
                if (connection.responseCode !in 200..299) {
                    throw IllegalStateException(parseError(payload, connection.responseCode))
                }
                true
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * Renames a speaker across the transcript, and the Result holds the server's updatedSegments
     * count.
     */
    fun updateTranscriptSpeaker(
        meetingId: String,
        speakerKey: String,
        name: String
    ): Result<Int> {
        return runCatching {
            val connection = openConnection(
                url = URL("${baseUrl()}/api/meetings/transcribe/speaker"),
                method = "PATCH"
            )
            try {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                val body = JSONObject().apply {
                    put("meetingId", meetingId)
                    put("speakerKey", speakerKey)
                    put("name", name)
                }.toString()
                connection.outputStream.use { output ->
                    output.write(body.toByteArray(StandardCharsets.UTF_8))
                }
                val payload = readBytes(connection).toString(StandardCharsets.UTF_8)
                if (connection.responseCode !in 200..299) {
                    throw IllegalStateException(parseError(payload, connection.responseCode))
                }
                // A 2xx body that is not JSON, or that lacks the key, yields 0 rather than a
                // failure.
                runCatching { JSONObject(payload).optInt("updatedSegments") }.getOrDefault(0)
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * Edits one segment's text, addressed by externalId, so callers must pass the parsed segment's
     * externalId rather than its id where the two differ.
     */
    fun updateTranscriptSegment(
        meetingId: String,
        externalId: String,
        text: String
    ): Result<Boolean> {
        return runCatching {
            val connection = openConnection(
                url = URL("${baseUrl()}/api/meetings/transcribe/segment"),
                method = "PATCH"
            )
            try {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                val body = JSONObject().apply {
                    put("meetingId", meetingId)
                    put("externalId", externalId)
                    put("text", text)
                }.toString()
                connection.outputStream.use { output ->
                    output.write(body.toByteArray(StandardCharsets.UTF_8))
                }
                val payload = readBytes(connection).toString(StandardCharsets.UTF_8)
                if (connection.responseCode !in 200..299) {
                    throw IllegalStateException(parseError(payload, connection.responseCode))
                }
                true
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * Same path as updateTranscriptSegment but with DELETE; the segment is identified by meetingId
     * plus externalId in the body.
     */
    fun deleteTranscriptSegment(meetingId: String, externalId: String): Result<Boolean> {
        return runCatching {
            val connection = openConnection(
                url = URL("${baseUrl()}/api/meetings/transcribe/segment"),
                method = "DELETE"
            )
            try {
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                val body = JSONObject().apply {
                    put("meetingId", meetingId)
                    put("externalId", externalId)
                }.toString()
                connection.outputStream.use { output ->
                    output.write(body.toByteArray(StandardCharsets.UTF_8))
                }
                val payload = readBytes(connection).toString(StandardCharsets.UTF_8)
                if (connection.responseCode !in 200..299) {
                    throw IllegalStateException(parseError(payload, connection.responseCode))
                }
                true
            } finally {
                connection.disconnect()
            }
        }
    }

    /**
     * Not wrapped in runCatching: exceptions propagate to fetchMeetingDetail, which turns them
     * into its failure Result. The note lookup is a POST with a JSON body, while the transcript,
     * minutes and tasks lookups are GETs with a query string.
     */
    private fun fetchMeetingNoteInternal(meetingId: String): MeetingNoteItem? {
        val connection = openConnection(
            url = URL("${baseUrl()}/api/meetings/notes/get"),
            method = "POST"
        )
        try {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { output ->
                output.write(JSONObject().put("meetingId", meetingId).toString().toByteArray(StandardCharsets.UTF_8))
            }
            val payload = readBytes(connection).toString(StandardCharsets.UTF_8)
            // Logs the status code, the body length and the first 300 characters at debug level,
            // before the status check, so failed lookups are logged too.
            Log.d("MeetingDetailRepository", "fetchMeetingNoteInternal meetingId=$meetingId code=${connection.responseCode} payloadLen=${payload.length} payloadPreview=${payload.take(300)}")
            if (connection.responseCode !in 200..299) {
                throw IllegalStateException(parseError(payload, connection.responseCode))
            }
            val json = JSONObject(payload)
            return parseMeetingNote(json.optJSONObject("data"))
        } finally {
            connection.disconnect()
        }
    }

    /**
     * meetingId is URL-encoded into the query, so characters such as & or spaces cannot break the
     * query string. Segments are read from transcript.segments, and a missing transcript or
     * segments key gives an empty list.
     */
    private fun fetchTranscriptInternal(meetingId: String): List<TranscriptSegmentItem> {
        val connection = openConnection(
            url = URL("${baseUrl()}/api/meetings/transcribe/get?meetingId=${URLEncoder.encode(meetingId, StandardCharsets.UTF_8.name())}"),
            method = "GET"
        )
        try {
            // For a GET no body is written, so readBytes, through responseCode, is the call that
            // actually sends the request.
            val payload = readBytes(connection).toString(StandardCharsets.UTF_8)
            if (connection.responseCode !in 200..299) {
                throw IllegalStateException(parseError(payload, connection.responseCode))
            }
            val json = JSONObject(payload)
            val transcript = json.optJSONObject("transcript")
            val array = transcript?.optJSONArray("segments")
            val list = mutableListOf<TranscriptSegmentItem>()
            if (array != null) {
                for (i in 0 until array.length()) {
                    val item = array.optJSONObject(i) ?: continue
                    list.add(
                        TranscriptSegmentItem(
                            id = item.optString("id").takeIf { it.isNotBlank() },
                            externalId = item.optString("externalId").takeIf { it.isNotBlank() } ?: item.optString("id").takeIf { it.isNotBlank() },
                            speakerKey = item.optString("speakerKey").takeIf { it.isNotBlank() } ?: item.optString("speakerId").takeIf { it.isNotBlank() },
                            speakerName = item.optString("speakerName").takeIf { it.isNotBlank() },
                            startMs = if (item.has("startMs")) item.optInt("startMs") else null,
                            endMs = if (item.has("endMs")) item.optInt("endMs") else null,
                            text = item.optString("text").takeIf { it.isNotBlank() }
                        )
                    )
                }
            }
            return list
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Unlike the other lookups, minutes sit under a top-level minute key, and its absence returns
     * null rather than a failure.
     */
    private fun fetchMinutesInternal(meetingId: String): MeetingMinuteItem? {
        val connection = openConnection(
            url = URL("${baseUrl()}/api/meetings/minutes/get?meetingId=${URLEncoder.encode(meetingId, StandardCharsets.UTF_8.name())}"),
            method = "GET"
        )
        try {
            val payload = readBytes(connection).toString(StandardCharsets.UTF_8)
            if (connection.responseCode !in 200..299) {
                throw IllegalStateException(parseError(payload, connection.responseCode))
            }
            val json = JSONObject(payload)
            val minute = json.optJSONObject("minute") ?: return null
            return MeetingMinuteItem(
                id = minute.optString("id").takeIf { it.isNotBlank() },
                meetingId = minute.optString("meetingId").takeIf { it.isNotBlank() },
                minutesMarkdown = minute.optString("minutesMarkdown").takeIf { it.isNotBlank() },
                modelName = minute.optString("modelName").takeIf { it.isNotBlank() }
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Tasks come from data.tasks, the same shape that generateMeetingTasks and saveMeetingTasks
     * read.
     */
    private fun fetchTasksInternal(meetingId: String): List<MeetingTaskItem> {
        val connection = openConnection(
            url = URL("${baseUrl()}/api/meetings/tasks/list?meetingId=${URLEncoder.encode(meetingId, StandardCharsets.UTF_8.name())}"),
            method = "GET"
        )
        try {
            val payload = readBytes(connection).toString(StandardCharsets.UTF_8)
            if (connection.responseCode !in 200..299) {
                throw IllegalStateException(parseError(payload, connection.responseCode))
            }
            val json = JSONObject(payload)
            val data = json.optJSONObject("data")
            return parseTasksArray(data?.optJSONArray("tasks"))
        } finally {
            connection.disconnect()
        }
    }

    /**
     * A null array gives an empty list. Non-object entries are dropped, because optJSONObject
     * returns null for them and parseMeetingTask passes null through.
     */
    private fun parseTasksArray(tasks: JSONArray?): List<MeetingTaskItem> {
        val results = mutableListOf<MeetingTaskItem>()
        if (tasks != null) {
            for (i in 0 until tasks.length()) {
                parseMeetingTask(tasks.optJSONObject(i))?.let(results::add)
            }
        }
        return results
    }

    /**
     * Blank string fields become null, and the same applies in the other parse helpers below. Here a
     * JSON-null field becomes null too.
     */
    private fun parseMeetingTask(item: JSONObject?): MeetingTaskItem? {
        if (item == null) return null
        val task = MeetingTaskItem(
            id = item.optNonBlankString("id"),
            meetingId = item.optNonBlankString("meetingId"),
            title = item.optNonBlankString("title"),
            assigneeName = item.optNonBlankString("assigneeName"),
            assigneeRole = item.optNonBlankString("assigneeRole"),
            dueAt = item.optNonBlankString("dueAt"),
            status = item.optNonBlankString("status"),
            source = item.optNonBlankString("source")
        )
        // Logs each task's id, title, raw dueAt and status at debug level.
        Log.d(
            "MeetingDetailRepository",
            "parseMeetingTask id=${task.id ?: "null"} title=${task.title ?: "null"} dueAtRaw=${task.dueAt ?: "null"} status=${task.status ?: "null"}"
        )
        return task
    }

    /**
     * title is the only field checked with isNull first, so a JSON null title becomes null instead
     * of passing through optString as text.
     */
    private fun parseMeetingNote(item: JSONObject?): MeetingNoteItem? {
        if (item == null) {
            return null
        }
        val note = MeetingNoteItem(
            id = item.optString("id").takeIf { it.isNotBlank() },
            meetingId = item.optString("meetingId").takeIf { it.isNotBlank() },
            title = if (item.isNull("title")) null else item.optString("title").takeIf { it.isNotBlank() },
            status = item.optString("status").takeIf { it.isNotBlank() },
            contentHtml = item.optString("contentHtml").takeIf { it.isNotBlank() },
            contentText = item.optString("contentText").takeIf { it.isNotBlank() },
            createdAt = item.optString("createdAt").takeIf { it.isNotBlank() },
            updatedAt = item.optString("updatedAt").takeIf { it.isNotBlank() }
        )
        // Logs the HTML and text lengths and an 80-character preview of the HTML at debug level.
        Log.d("MeetingDetailRepository", "parseMeetingNote id=${note.id ?: "null"} htmlLen=${note.contentHtml?.length ?: 0} textLen=${note.contentText?.length ?: 0} htmlPreview=${note.contentHtml?.take(80) ?: "null"}")
        return note
    }

    /**
     * fileSize and duration use has(), so a missing key gives null while a present but non-numeric
     * value gives optInt's 0.
     */
    private fun parseMeetingRecording(item: JSONObject?): MeetingRecordingItem? {
        if (item == null) return null
        return MeetingRecordingItem(
            meetingId = item.optString("meetingId").takeIf { it.isNotBlank() },
            url = item.optString("url").takeIf { it.isNotBlank() },
            fileName = item.optString("fileName").takeIf { it.isNotBlank() },
            fileSize = if (item.has("fileSize")) item.optInt("fileSize") else null,
            mimeType = item.optString("mimeType").takeIf { it.isNotBlank() },
            title = item.optString("title").takeIf { it.isNotBlank() },
            mode = item.optString("mode").takeIf { it.isNotBlank() },
            duration = if (item.has("duration")) item.optInt("duration") else null,
            createdAt = item.optString("createdAt").takeIf { it.isNotBlank() },
            updatedAt = item.optString("updatedAt").takeIf { it.isNotBlank() }
        )
    }

    /**
     * Parses an event-stream style body: blocks are separated by blank lines, a block's event:
     * line names the event, and its data: lines are trimmed and joined with newlines. Only delta
     * and error events have any effect. For example, a delta block with data {"delta":"# Title"}
     * followed by one with data {"delta":"\nBody"} gives "# Title" plus a newline plus "Body".
     */
    private fun parseStreamingMarkdown(payload: String): String {
        if (payload.isBlank()) {
            return ""
        }
        val blocks = payload.split("\n\n")
        val buffer = StringBuilder()
        blocks.forEach { block ->
            val trimmed = block.trim()
            if (trimmed.isEmpty()) {
                return@forEach
            }
            val lines = trimmed.lines()
            // Only the first event: line counts; a block without one gets an empty event name and
            // adds nothing.
            val event = lines.firstOrNull { it.startsWith("event:") }?.removePrefix("event:")?.trim().orEmpty()
            val dataRaw = lines
                .filter { it.startsWith("data:") }
                .joinToString("\n") { it.removePrefix("data:").trim() }
            // An error event aborts the whole generation. The message is the JSON error field when
            // it is present, otherwise the raw data, otherwise a fixed fallback, and the caller's
            // Result fails with it.
            if (event == "error") {
                val message = runCatching {
                    JSONObject(dataRaw).optString("error")
                }.getOrNull().orEmpty()
                throw IllegalStateException(if (message.isNotBlank()) message else dataRaw.ifBlank { "生成失败" })
            }
            if (event == "delta" && dataRaw.isNotBlank()) {
                // JSON data with a delta key contributes that value; data that is not JSON or has
                // no delta key is appended raw, so plain-text deltas also work. Raw text loses its
                // leading and trailing spaces to the trim above, while a JSON delta string keeps
                // them.
                val delta = runCatching { JSONObject(dataRaw) }.getOrNull()?.takeIf { it.has("delta") }?.optString("delta")
                buffer.append(delta ?: dataRaw)
            }
        }
        return buffer.toString()
    }

    /**
     * writeBytes keeps only the low byte of each char, which works for the ASCII boundary and
     * header. The value is written as UTF-8 bytes, so non-ASCII meeting ids come through intact.
     */
    private fun writeFormField(out: DataOutputStream, boundary: String, name: String, value: String) {
        out.writeBytes("--$boundary\r\n")
        out.writeBytes("Content-Disposition: form-data; name=\"$name\"\r\n\r\n")
        out.write(value.toByteArray(StandardCharsets.UTF_8))
        out.writeBytes("\r\n")
    }

    private fun writeFileField(
        out: DataOutputStream,
        boundary: String,
        name: String,
        fileName: String,
        mimeType: String,
        file: File
    ) {
        out.writeBytes("--$boundary\r\n")
        // Percent-encodes the quote, CR and LF, so a file name cannot close the quoted filename or
        // start a new header line; for example a"b.m4a becomes a%22b.m4a.
        val headerFileName = fileName.replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A")
        // These header lines hold the file name and the mime type, so they are written as UTF-8
        // bytes rather than with writeBytes, which would cut non-ASCII names down to their low
        // bytes.
        out.write("Content-Disposition: form-data; name=\"$name\"; filename=\"$headerFileName\"\r\n".toByteArray(StandardCharsets.UTF_8))
        out.write("Content-Type: $mimeType\r\n\r\n".toByteArray(StandardCharsets.UTF_8))
        // copyTo streams the file through a small buffer, which together with chunked mode keeps
        // memory use flat whatever the file size.
        FileInputStream(file).use { input ->
            input.copyTo(out)
        }
        out.writeBytes("\r\n")
    }

    /**
     * Each request gets a fresh connection, because HttpURLConnection is single-use. The token and
     * user id are read at call time, so a new login applies at once.
     */
    private fun openConnection(url: URL, method: String): HttpURLConnection {
        val token = AuthSessionStore.currentAccessToken(context).trim()
        val userId = AuthSessionStore.currentUserId(context).trim()
        return (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            // Defaults of 30 seconds for connect and read; the long-running calls raise
            // readTimeout after this returns.
            connectTimeout = 30_000
            readTimeout = 30_000
            doInput = true
            setRequestProperty("Accept", "application/json")
            // A blank token sends neither header, so the call goes out without credentials instead
            // of with an empty bearer value. Otherwise the token is sent twice: as a bearer header
            // and URL-encoded in a session cookie.
            if (token.isNotBlank()) {
                setRequestProperty("Authorization", "Bearer $token")
                setRequestProperty("Cookie", "lc_session=${java.net.URLEncoder.encode(token, StandardCharsets.UTF_8.name())}")
            }
            if (userId.isNotBlank()) {
                setRequestProperty("X-App-User-Id", userId)
            }
        }
    }

    /**
     * responseCode finishes sending the request and blocks for the status; a 2xx reads
     * inputStream, and anything else reads errorStream. errorStream can be null, for example when
     * the server sent no body, and then an empty array is returned, so parseError falls back to
     * its status message.
     */
    private fun readBytes(connection: HttpURLConnection): ByteArray {
        val input = if (connection.responseCode in 200..299) {
            connection.inputStream
        } else {
            connection.errorStream
        }
        return input?.use { stream ->
            ByteArrayOutputStream().also { stream.copyTo(it) }.toByteArray()
        } ?: ByteArray(0)
    }

    /**
     * Prefers the JSON error field, then message, then a fixed text with the status code; a 502
     * with an HTML body, for example, yields the fallback containing 502.
     */
    private fun parseError(payload: String, statusCode: Int): String {
        val json = runCatching { JSONObject(payload) }.getOrNull()
        return json?.optString("error")?.takeIf { it.isNotBlank() }
            ?: json?.optString("message")?.takeIf { it.isNotBlank() }
            ?: "服务错误($statusCode)"
    }

    /**
     * Read on every request, so a changed backend setting takes effect on the next call.
     */
    private fun baseUrl(): String = AuthBackendConfig.baseUrl(context)
}
