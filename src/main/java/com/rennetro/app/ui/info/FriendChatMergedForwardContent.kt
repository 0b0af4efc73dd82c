/*
 * Builds, reads and rewrites a JSON envelope that packs several selected chat messages into one
 * forwarded message. buildPayloadText turns FriendChatMessage objects into a string with kind
 * "mergedForward", a title and a records array. parse turns such a string back into a Payload of
 * Record values, and Payload.previewLines derives short "sender: summary" lines from it.
 * isMergedForwardMessage and displaySummary recognise an envelope either by msgType or by its kind
 * field, and rewritePayloadText passes each record's nested rawText through a caller-supplied
 * resolver while keeping the other fields. The object holds no state, so the functions can be
 * called in any order.
 */
package com.rennetro.app.ui.info

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object FriendChatMergedForwardContent {

    data class Record(
        val msgId: String,
        val senderName: String,
        val senderId: String,
        val msgType: String,
        val summary: String,
        val timestamp: Long,
        val conversationId: String,
        val rawText: String?
    )

    data class Payload(
        val title: String,
        val records: List<Record>,
        val payloadText: String
    ) {
        /**
         * Only the first three records are previewed. CR, LF and runs of whitespace collapse to
         * single spaces, so "a\n\n  b" becomes "a b".
         */
        val previewLines: List<String> get() = records.take(3).map { record ->
            val cleanSummary = record.summary
                .replace("\r", " ")
                .replace("\n", " ")
                .replace(Regex("\\s+"), " ")
                .trim()
            val sender = previewSenderName(record.senderName, record.senderId)
            // When previewSenderName gives a blank name, the line drops the "name: " prefix and
            // shows only the summary.
            if (sender.isNotBlank()) {
                "$sender: $cleanSummary"
            } else {
                cleanSummary
            }
        }
    }

    /**
     * Returns "" when the name is blank, equals the sender id, or has the shape of a UUID string,
     * so raw identifiers are never shown as names.
     */
    private fun previewSenderName(senderName: String, senderId: String): String {
        val normalizedName = senderName.trim()
        val normalizedSenderId = senderId.trim()
        if (normalizedName.isEmpty()) return ""
        if (normalizedSenderId.isNotEmpty() && normalizedName == normalizedSenderId) return ""
        // Only length and hyphen count are checked. For example,
        // "123e4567-e89b-12d3-a456-426614174000" is 36 characters with four hyphens and is hidden.
        val looksLikeUuid = normalizedName.length == 36 && normalizedName.count { it == '-' } == 4
        return if (looksLikeUuid) "" else normalizedName
    }

    /**
     * msgType alone is enough. Otherwise rawText must parse as a JSON object whose kind matches
     * case-insensitively; text that is not JSON yields null, and null compared with equals gives
     * false.
     */
    fun isMergedForwardMessage(msgType: String, rawText: String): Boolean {
        if (msgType == "mergedForward") return true
        val root = runCatching { JSONObject(rawText) }.getOrNull()
        return root?.optString("kind")?.trim().equals("mergedForward", ignoreCase = true)
    }

    fun parse(rawText: String): Payload? {
        // Returns null for text that is not a JSON object or whose kind does not match. A missing
        // records array yields an empty list, not null.
        val root = runCatching { JSONObject(rawText) }.getOrNull() ?: return null
        if (!root.optString("kind").trim().equals("mergedForward", ignoreCase = true)) return null

        val title = root.optString("title").trim().ifBlank { "聊天记录" }
        val recordsJson = root.optJSONArray("records") ?: JSONArray()
        val records = buildList {
            for (index in 0 until recordsJson.length()) {
                // Entries that are not objects are skipped, so records can be shorter than the
                // JSON array.
                val item = recordsJson.optJSONObject(index) ?: continue
                add(
                    Record(
                        msgId = item.optString("msgId").trim(),
                        senderName = item.optString("senderName").trim(),
                        senderId = item.optString("senderId").trim(),
                        msgType = item.optString("msgType").trim().ifBlank { "text" },
                        summary = item.optString("summary").trim().ifBlank { "[消息]" },
                        timestamp = item.optLong("timestamp"),
                        conversationId = item.optString("conversationId").trim(),
                        rawText = item.optString("rawText").ifBlank { null }
                    )
                )
            }
        }
        // payloadText keeps the exact input string rather than a re-serialised form.
        return Payload(title = title, records = records, payloadText = rawText)
    }

    fun buildPayloadText(
        currentDisplayName: String,
        peerDisplayName: String,
        peerUserId: String,
        selectedMessages: List<FriendChatMessage>,
        summaryResolver: (FriendChatMessage) -> String,
        senderNameResolver: (FriendChatMessage) -> String,
        rawTextResolver: (FriendChatMessage) -> String
    ): String? {
        // Returns null rather than an empty envelope when nothing is selected.
        if (selectedMessages.isEmpty()) return null
        val leftName = currentDisplayName.ifBlank { "我" }
        val rightName = peerDisplayName.ifBlank { "对方" }
        val title = "${leftName}和${rightName}的聊天记录"
        val records = JSONArray().apply {
            selectedMessages.forEach { message ->
                val summary = summaryResolver(message).let { item ->
                    if (item.length > 50) "${item.take(50)}…" else item
                }
                val rawMessageText = rawTextResolver(message)
                put(
                    JSONObject()
                        .put("msgId", message.msgId)
                        .put("senderName", senderNameResolver(message))
                        .put("senderId", message.senderId)
                        .put("msgType", if (isMergedForwardMessage(message.msgType, message.text)) "mergedForward" else message.msgType)
                        .put("summary", summary)
                        .put("timestamp", message.serverTimeMs)
                        .put("conversationId", message.conversationId)
                        .apply {
                            // The key is omitted when blank, which parse reads back as a null
                            // rawText.
                            if (rawMessageText.isNotBlank()) {
                                put("rawText", rawMessageText)
                            }
                        }
                )
            }
        }
        // parse checks kind but never reads v.
        return JSONObject()
            .put("v", 1)
            .put("kind", "mergedForward")
            .put("title", title)
            .put("records", records)
            .toString()
    }

    /**
     * Checks run in order: a mergedForward type, then a text message whose rawText (or summary, if
     * rawText is blank) is an envelope. Media types get their label only when the summary looks
     * like a JSON object, and any other type chooses a label from the kind field of the summary
     * parsed as JSON.
     */
    fun displaySummary(msgType: String, summary: String, rawText: String): String {
        val cleanSummary = summary
        val cleanType = msgType.trim().ifBlank { "text" }
        if (cleanType == "mergedForward") return "[聊天记录]"
        val source = rawText.ifBlank { cleanSummary }
        if (cleanType == "text" && runCatching { JSONObject(source) }.getOrNull()?.optString("kind")?.trim().equals("mergedForward", ignoreCase = true)) {
            return "[聊天记录]"
        }
        return when (cleanType) {
            "image" -> if (cleanSummary.trim().startsWith("{")) "[图片]" else cleanSummary
            "voice" -> if (cleanSummary.trim().startsWith("{")) "[语音]" else cleanSummary
            "video" -> if (cleanSummary.trim().startsWith("{")) "[视频]" else cleanSummary
            "file" -> if (cleanSummary.trim().startsWith("{")) "[文件]" else cleanSummary
            "call" -> if (cleanSummary.trim().startsWith("{")) "[通话]" else cleanSummary
            "location" -> if (cleanSummary.trim().startsWith("{")) "[位置]" else cleanSummary
            else -> {
                // A summary that is not JSON gives a null kind, so the summary is returned
                // unchanged.
                val kind = runCatching { JSONObject(cleanSummary) }.getOrNull()?.optString("kind")?.trim()
                when (kind) {
                    "image" -> "[图片]"
                    "voice" -> "[语音]"
                    "video" -> "[视频]"
                    "file" -> "[文件]"
                    "call" -> "[通话]"
                    "location" -> "[位置]"
                    "mergedForward" -> "[聊天记录]"
                    else -> cleanSummary
                }
            }
        }
    }

    /**
     * Text that is not an envelope, or that has no records array, is returned as-is. Only the root
     * parse is guarded against failure.
     */
    @Throws(JSONException::class)
    fun rewritePayloadText(
        rawText: String,
        rawTextResolver: (msgId: String, msgType: String, rawText: String) -> String
    ): String {
        val root = runCatching { JSONObject(rawText) }.getOrNull() ?: return rawText
        if (!root.optString("kind").trim().equals("mergedForward", ignoreCase = true)) return rawText
        val records = root.optJSONArray("records") ?: return rawText
        val updatedRecords = JSONArray()
        for (index in 0 until records.length()) {
            val item = records.optJSONObject(index) ?: continue
            // The round trip through toString makes an independent copy, so only the copy's
            // rawText is replaced.
            val copy = JSONObject(item.toString())
            val msgId = item.optString("msgId").trim()
            val msgType = item.optString("msgType").trim().ifBlank { "text" }
            // Records without rawText are copied unchanged, and the resolver is not called for
            // them.
            val rawPayload = item.optString("rawText").ifBlank { null }
            if (rawPayload != null) {
                copy.put("rawText", rawTextResolver(msgId, msgType, rawPayload))
            }
            updatedRecords.put(copy)
        }
        // The new array replaces the old one, so entries that were not objects are dropped from
        // the output.
        root.put("records", updatedRecords)
        return root.toString()
    }
}
