/*
 * Converts chat media message payloads for images, videos, voice clips, files and locations
 * between JSON strings and typed models. Each parser wraps the raw text in a JSONObject and
 * returns null on malformed JSON or a mismatched "kind". It then reads each field trimmed, turns
 * blank values into null, and tries alternate key names in a fixed order. The three builders write
 * version 1 JSON with an explicit "kind", which the matching parser accepts. Shared private
 * helpers read numbers stored either as JSON numbers or as strings, and decide whether an object
 * without a "kind" still fits the expected type.
 */
package com.rennetro.app.ui.info

import org.json.JSONObject

object FriendChatMediaModels {

    /**
     * Voice clip model. The clip can be located through any of localPath, audioBase64, fileUrl or
     * ossKey, so each of these is nullable. fileName and mimeType are non-null because
     * parseVoicePayload substitutes defaults for them.
     */
    data class VoicePayload(
        val durationMs: Int,
        val localPath: String?,
        val localRelativePath: String?,
        val audioBase64: String?,
        val fileUrl: String?,
        val ossKey: String?,
        val fileName: String,
        val mimeType: String,
        val fileBytes: Long,
        val quote: FriendChatTextContent.Quote? = null,
        val transcript: String? = null,
    )

    /**
     * Builds a "#"-joined key from name, byte count, duration, mime type, ossKey and fileUrl, with
     * absent values as empty strings. For example, "a.m4a", 2048 bytes, 3000 ms, "audio/m4a" and
     * no remote fields give "a.m4a#2048#3000#audio/m4a##". Local paths, inline audio, quote and
     * transcript are not part of the key, so clips that differ only in those fields share it.
     */
    internal fun voiceTranscriptFingerprint(payload: VoicePayload): String {
        return listOf(
            payload.fileName.trim(),
            payload.fileBytes.toString(),
            payload.durationMs.toString(),
            payload.mimeType.trim(),
            payload.ossKey?.trim().orEmpty(),
            payload.fileUrl?.trim().orEmpty(),
        ).joinToString("#")
    }

    fun parseImagePayload(raw: String): FriendChatImagePayload? {
        // runCatching turns a JSONException from malformed or non-object text into a null result
        // instead of a throw.
        val obj = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        if (!obj.matchesKindOrLooksCompatible(
                expectedKind = "image",
                compatibilityKeys = listOf(
                    "imageBase64",
                    "thumbnailBase64",
                    "thumbBase64",
                    "thumbnailUrl",
                    "thumbnailLocalPath",
                    "fileUrl",
                ),
            )
        ) {
            return null
        }
        // Both thumbnail keys are kept separately. buildLocalImagePayloadJson writes the same data
        // under both, so either name can be read.
        val thumbnailBase64 = obj.optString("thumbnailBase64").trim().ifBlank { null }
        val thumbBase64 = obj.optString("thumbBase64").trim().ifBlank { null }
        val full = obj.optString("imageBase64").trim().ifBlank { null }
        // "filePath" is the fallback for both localPath and fileLocalPath, so a payload carrying
        // only "filePath" fills both fields with the same value.
        val localPath = obj.optString("localPath").trim().ifBlank { null }
            ?: obj.optString("filePath").trim().ifBlank { null }
        val localRelativePath = obj.optString("localRelativePath").trim().ifBlank { null }
        val fileLocalPath = obj.optString("fileLocalPath").trim().ifBlank { null }
            ?: obj.optString("filePath").trim().ifBlank { null }
        val thumbnailLocalPath = obj.optString("thumbnailLocalPath").trim().ifBlank { null }
            ?: obj.optString("thumbLocalPath").trim().ifBlank { null }
        val thumbnailUrl = obj.optString("thumbnailUrl").trim().ifBlank { null }
            ?: obj.optString("thumbUrl").trim().ifBlank { null }
        // The first non-blank value wins, in the order fileUrl, then remoteUrl, then url.
        val fileUrl = obj.optString("fileUrl").trim().ifBlank { null }
            ?: obj.optString("remoteUrl").trim().ifBlank { null }
            ?: obj.optString("url").trim().ifBlank { null }
        val ossKey = obj.optString("ossKey").trim().ifBlank { null }
        val thumbnailOssKey = obj.optString("thumbnailOssKey").trim().ifBlank { null }
        // Pixel size falls back to the thumbnail size when the pixel key is absent or not numeric.
        // A payload with only "thumbWidth": 200 therefore yields pixelWidth 200.
        val pixelWidth = obj.optIntCompat("pixelWidth") ?: obj.optIntCompat("thumbWidth")
        val pixelHeight = obj.optIntCompat("pixelHeight") ?: obj.optIntCompat("thumbHeight")
        return FriendChatImagePayload(
            thumbnailBase64 = thumbnailBase64,
            thumbBase64 = thumbBase64,
            imageBase64 = full,
            localPath = localPath,
            localRelativePath = localRelativePath,
            fileLocalPath = fileLocalPath,
            thumbnailLocalPath = thumbnailLocalPath,
            thumbnailUrl = thumbnailUrl,
            fileUrl = fileUrl,
            ossKey = ossKey,
            thumbnailOssKey = thumbnailOssKey,
            pixelWidth = pixelWidth,
            pixelHeight = pixelHeight,
        )
    }

    /**
     * Always records the mime type as "image/jpeg", whatever the file is. The thumbnail is
     * duplicated under "thumbnailBase64" and "thumbBase64" so that readers of either key find it.
     */
    fun buildLocalImagePayloadJson(
        localPath: String,
        fileName: String,
        imageBase64: String?,
        thumbnailBase64: String,
        pixelWidth: Int,
        pixelHeight: Int,
        thumbWidth: Int,
        thumbHeight: Int,
    ): String {
        val root = JSONObject()
            .put("v", 1)
            .put("kind", "image")
            .put("mimeType", "image/jpeg")
            .put("fileName", fileName)
            .put("localPath", localPath)
            .put("pixelWidth", pixelWidth)
            .put("pixelHeight", pixelHeight)
            .put("thumbWidth", thumbWidth)
            .put("thumbHeight", thumbHeight)
            .put("thumbnailBase64", thumbnailBase64)
            .put("thumbBase64", thumbnailBase64)
        // Full image data is written only when present; otherwise the key is left out entirely.
        if (!imageBase64.isNullOrBlank()) {
            root.put("imageBase64", imageBase64)
        }
        return root.toString()
    }

    /**
     * Follows the same key fallbacks as parseImagePayload but has no full-image field and adds
     * durationMs. The compatibility keys also include "ossKey", so a kind-less object with only an
     * ossKey is accepted as video.
     */
    fun parseVideoPayload(raw: String): FriendChatVideoPayload? {
        val obj = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        if (!obj.matchesKindOrLooksCompatible(
                expectedKind = "video",
                compatibilityKeys = listOf(
                    "durationMs",
                    "thumbnailUrl",
                    "thumbnailLocalPath",
                    "thumbnailBase64",
                    "thumbBase64",
                    "fileUrl",
                    "ossKey",
                ),
            )
        ) {
            return null
        }
        val thumbnailBase64 = obj.optString("thumbnailBase64").trim().ifBlank { null }
        val thumbBase64 = obj.optString("thumbBase64").trim().ifBlank { null }
        val localPath = obj.optString("localPath").trim().ifBlank { null }
            ?: obj.optString("filePath").trim().ifBlank { null }
        val localRelativePath = obj.optString("localRelativePath").trim().ifBlank { null }
        val fileLocalPath = obj.optString("fileLocalPath").trim().ifBlank { null }
            ?: obj.optString("filePath").trim().ifBlank { null }
        val thumbnailLocalPath = obj.optString("thumbnailLocalPath").trim().ifBlank { null }
            ?: obj.optString("thumbLocalPath").trim().ifBlank { null }
        val thumbnailUrl = obj.optString("thumbnailUrl").trim().ifBlank { null }
            ?: obj.optString("thumbUrl").trim().ifBlank { null }
        val fileUrl = obj.optString("fileUrl").trim().ifBlank { null }
            ?: obj.optString("remoteUrl").trim().ifBlank { null }
            ?: obj.optString("url").trim().ifBlank { null }
        val ossKey = obj.optString("ossKey").trim().ifBlank { null }
        val thumbnailOssKey = obj.optString("thumbnailOssKey").trim().ifBlank { null }
        val pixelWidth = obj.optIntCompat("pixelWidth") ?: obj.optIntCompat("thumbWidth")
        val pixelHeight = obj.optIntCompat("pixelHeight") ?: obj.optIntCompat("thumbHeight")
        // Duration stays null when missing or non-numeric, whereas the voice parser defaults it to
        // 0.
        val durationMs = obj.optIntCompat("durationMs")
        return FriendChatVideoPayload(
            thumbnailBase64 = thumbnailBase64,
            thumbBase64 = thumbBase64,
            localPath = localPath,
            localRelativePath = localRelativePath,
            fileLocalPath = fileLocalPath,
            thumbnailLocalPath = thumbnailLocalPath,
            thumbnailUrl = thumbnailUrl,
            fileUrl = fileUrl,
            ossKey = ossKey,
            thumbnailOssKey = thumbnailOssKey,
            pixelWidth = pixelWidth,
            pixelHeight = pixelHeight,
            durationMs = durationMs,
        )
    }

    /**
     * Writes every field unconditionally, including caller-supplied mimeType and
     * localRelativePath. No remote URL or ossKey is written, so a payload built here points only
     * to local data.
     */
    fun buildLocalVideoPayloadJson(
        localPath: String,
        localRelativePath: String,
        fileName: String,
        mimeType: String,
        thumbnailBase64: String,
        durationMs: Int,
        pixelWidth: Int,
        pixelHeight: Int,
        thumbWidth: Int,
        thumbHeight: Int,
    ): String {
        val root = JSONObject()
            .put("v", 1)
            .put("kind", "video")
            .put("mimeType", mimeType)
            .put("fileName", fileName)
            .put("localPath", localPath)
            .put("localRelativePath", localRelativePath)
            .put("durationMs", durationMs)
            .put("pixelWidth", pixelWidth)
            .put("pixelHeight", pixelHeight)
            .put("thumbWidth", thumbWidth)
            .put("thumbHeight", thumbHeight)
            .put("thumbnailBase64", thumbnailBase64)
            .put("thumbBase64", thumbnailBase64)
        return root.toString()
    }

    internal fun parseVoicePayload(raw: String): VoicePayload? {
        val obj = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        val kind = obj.optString("kind").trim().lowercase()
        // Voice accepts an empty kind, "voice" or "audio". There is no compatibility-key check, so
        // any JSON object without a kind parses as a voice clip.
        if (kind.isNotEmpty() && kind != "voice" && kind != "audio") return null
        // A missing or non-numeric duration becomes 0.
        val duration = obj.optIntCompat("durationMs") ?: 0
        val localPath = obj.optString("localPath").trim().ifBlank { null }
        val localRelativePath = obj.optString("localRelativePath").trim().ifBlank { null }
        val audio = obj.optString("audioBase64").trim().ifBlank { null }
        val fileUrl = obj.optString("fileUrl").trim().ifBlank { null }
        val ossKey = obj.optString("ossKey").trim().ifBlank { null }
        // These defaults match the default mimeType of buildLocalVoicePayloadJson, so a parsed
        // clip always has a name and type.
        val fileName = obj.optString("fileName").trim().ifBlank { "voice.m4a" }
        val mimeType = obj.optString("mimeType").trim().ifBlank { "audio/m4a" }
        // Uses a positive numeric read first, then parses the text form, and falls back to 0. For
        // example, "fileBytes": "abc" fails both reads and ends as 0.
        val fileBytes = obj.optLong("fileBytes", 0L).takeIf { it > 0 }
            ?: obj.optString("fileBytes").toLongOrNull() ?: 0L
        // The quote is kept only when msgId, senderName and previewText are all non-blank after
        // trimming. A partial quote is dropped without failing the parse.
        val quoteObj = obj.optJSONObject("quote")
        val quote = quoteObj?.let {
            val id = it.optString("msgId").trim()
            val sender = it.optString("senderName").trim()
            val preview = it.optString("previewText").trim()
            if (id.isNotEmpty() && sender.isNotEmpty() && preview.isNotEmpty()) {
                // Arguments are passed positionally as id, sender, preview. The builder writes
                // them back as msgId, senderName and previewText, the same keys read here.
                FriendChatTextContent.Quote(id, sender, preview)
            } else {
                null
            }
        }
        val transcript = obj.optString("transcript").trim().ifBlank { null }
        return VoicePayload(
            durationMs = duration,
            localPath = localPath,
            localRelativePath = localRelativePath,
            audioBase64 = audio,
            fileUrl = fileUrl,
            ossKey = ossKey,
            fileName = fileName,
            mimeType = mimeType,
            fileBytes = fileBytes,
            quote = quote,
            transcript = transcript,
        )
    }

    // The relative path falls back to the file name when not given.
    internal fun buildLocalVoicePayloadJson(
        localPath: String?,
        fileName: String,
        fileBytes: Long,
        durationMs: Int,
        audioBase64: String?,
        quote: FriendChatTextContent.Quote? = null,
        localRelativePath: String? = fileName,
        fileUrl: String? = null,
        ossKey: String? = null,
        mimeType: String = "audio/m4a",
        transcript: String? = null,
    ): String {
        // Writes both a display "fileSize" and the raw "fileBytes". parseVoicePayload reads only
        // "fileBytes".
        val root = JSONObject()
            .put("v", 1)
            .put("kind", "voice")
            .put("mimeType", mimeType)
            .put("fileName", fileName)
            .put("fileSize", formatFileSize(fileBytes))
            .put("fileBytes", fileBytes)
            .put("durationMs", durationMs)
        // Blank or null optional values are left out rather than written as empty strings.
        if (!localPath.isNullOrBlank()) {
            root.put("localPath", localPath)
        }
        if (!localRelativePath.isNullOrBlank()) {
            root.put("localRelativePath", localRelativePath)
        }
        // When audioBase64 is given, the audio is embedded inline in the JSON.
        if (!audioBase64.isNullOrBlank()) root.put("audioBase64", audioBase64)
        if (!fileUrl.isNullOrBlank()) root.put("fileUrl", fileUrl)
        if (!ossKey.isNullOrBlank()) root.put("ossKey", ossKey)
        if (quote != null) {
            root.put("quote", JSONObject()
                .put("msgId", quote.messageId)
                .put("senderName", quote.senderName)
                .put("previewText", quote.previewText))
        }
        // The transcript is stored trimmed, and a whitespace-only transcript is omitted.
        if (transcript != null && transcript.trim().isNotEmpty()) {
            root.put("transcript", transcript.trim())
        }
        return root.toString()
    }

    /**
     * The B and KB sizes use integer division, so 1536 gives "1 KB" and 1048575 gives "1023 KB".
     * 1572864 gives "1.5 MB". String.format uses the default locale, so the decimal separator can
     * vary.
     */
    private fun formatFileSize(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> "${bytes / 1024} KB"
        else -> String.format("%.1f MB", bytes / (1024.0 * 1024.0))
    }

    /**
     * fileSize is whatever display text the payload carried, possibly empty; it is never computed
     * from fileBytes.
     */
    data class FilePayload(
        val fileName: String,
        val fileSize: String,
        val fileBytes: Long,
        val fileUrl: String?,
        val docId: String?,
        val ossKey: String?,
        val localPath: String?,
        val fileLocalPath: String?,
        val mimeType: String,
        val fileExtension: String,
    )

    fun parseFilePayload(raw: String): FilePayload? {
        val obj = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        if (!obj.matchesKindOrLooksCompatible(
                expectedKind = "file",
                compatibilityKeys = listOf("fileName", "fileUrl", "docId", "doc_id", "ossKey"),
            )
        ) {
            return null
        }
        /**
         * A missing name becomes "unknown". That name has no dot, so the derived extension below
         * is empty.
         */
        val fileName = obj.optString("fileName").trim().ifBlank { "unknown" }
        val fileSize = obj.optString("fileSize").trim()
        /**
         * Same positive-number, then text, then 0 sequence as in parseVoicePayload.
         */
        val fileBytes = obj.optLong("fileBytes", 0L).takeIf { it > 0 }
            ?: obj.optString("fileBytes").toLongOrNull() ?: 0L
        val fileUrl = obj.optString("fileUrl").trim().ifBlank { null }
            ?: obj.optString("remoteUrl").trim().ifBlank { null }
            ?: obj.optString("url").trim().ifBlank { null }
        /**
         * Both camel-case and snake-case document id keys are accepted, with "docId" tried first.
         */
        val docId = obj.optString("docId").trim().ifBlank { null }
            ?: obj.optString("doc_id").trim().ifBlank { null }
        val ossKey = obj.optString("ossKey").trim().ifBlank { null }
        val localPath = obj.optString("localPath").trim().ifBlank { null }
        val fileLocalPath = obj.optString("fileLocalPath").trim().ifBlank { null }
        val mimeType = obj.optString("mimeType").trim().ifBlank { "application/octet-stream" }
        /**
         * When no extension is given, it takes the text after the last dot, lowercased.
         * "Report.PDF" gives "pdf", "a.tar.gz" gives "gz", and a name without a dot gives "".
         */
        val fileExtension = obj.optString("fileExtension").trim().ifBlank {
            fileName.substringAfterLast('.', "").lowercase()
        }
        return FilePayload(
            fileName = fileName,
            fileSize = fileSize,
            fileBytes = fileBytes,
            fileUrl = fileUrl,
            docId = docId,
            ossKey = ossKey,
            localPath = localPath,
            fileLocalPath = fileLocalPath,
            mimeType = mimeType,
            fileExtension = fileExtension,
        )
    }

    data class LocationPayload(
        val name: String,
        val address: String,
        val latitude: Double,
        val longitude: Double,
        val thumbnailBase64: String?,
        val thumbBase64: String?,
        val thumbnailLocalPath: String?,
    )

    /**
     * Returns null when latitude or longitude is missing or non-numeric, even if kind is
     * "location".
     */
    fun parseLocationPayload(raw: String): LocationPayload? {
        val obj = runCatching { JSONObject(raw) }.getOrNull() ?: return null
        if (!obj.matchesKindOrLooksCompatible(
                expectedKind = "location",
                compatibilityKeys = listOf("latitude", "longitude", "name", "address"),
            )
        ) {
            return null
        }
        val name = obj.optString("name").trim().ifBlank { "位置" }
        val addressRaw = obj.optString("address").trim()
        /**
         * The elvis return exits the whole function, so the coordinates are required fields.
         */
        val latitude = obj.optDoubleCompat("latitude") ?: return null
        val longitude = obj.optDoubleCompat("longitude") ?: return null
        /**
         * A blank address is replaced. If both coordinates are exactly 0.0, a fixed placeholder is
         * used. Otherwise the coordinates are formatted to five decimals, e.g. 31.2304, 121.4737
         * gives "31.23040, 121.47370".
         */
        val address = addressRaw.ifBlank {
            if (latitude == 0.0 && longitude == 0.0) {
                "未知地址"
            } else {
                String.format("%.5f, %.5f", latitude, longitude)
            }
        }
        val thumbnailBase64 = obj.optString("thumbnailBase64").trim().ifBlank { null }
        val thumbBase64 = obj.optString("thumbBase64").trim().ifBlank { null }
        val thumbnailLocalPath = obj.optString("thumbnailLocalPath").trim().ifBlank { null }
        return LocationPayload(
            name = name,
            address = address,
            latitude = latitude,
            longitude = longitude,
            thumbnailBase64 = thumbnailBase64,
            thumbBase64 = thumbBase64,
            thumbnailLocalPath = thumbnailLocalPath,
        )
    }

    /**
     * Accepts a JSON number or numeric text. A missing key, JSON null or text such as "abc" gives
     * null.
     */
    private fun JSONObject.optDoubleCompat(key: String): Double? {
        if (!has(key)) return null
        val value = opt(key)
        return when (value) {
            is Number -> value.toDouble()
            is String -> value.toDoubleOrNull()
            else -> null
        }
    }

    /**
     * Numbers are narrowed with toInt, so 3000.9 gives 3000. Text must be a plain integer:
     * "3000.5" gives null, not 3000.
     */
    private fun JSONObject.optIntCompat(key: String): Int? {
        if (!has(key)) return null
        val value = opt(key)
        return when (value) {
            is Number -> value.toInt()
            is String -> value.toIntOrNull()
            else -> null
        }
    }

    // Without a "kind", a payload still matches when any of the given keys carries a value.
    private fun JSONObject.matchesKindOrLooksCompatible(
        expectedKind: String,
        compatibilityKeys: List<String>,
    ): Boolean {
        // Comparison is trimmed and lowercased, so " Image " matches "image".
        val kind = optString("kind").trim().lowercase()
        if (kind == expectedKind) return true
        // A different non-empty kind rejects the object even when compatibility keys are present.
        if (kind.isNotEmpty()) return false
        return compatibilityKeys.any { key ->
            val value = opt(key)
            when {
                // JSON null counts as absent. Any number, including 0, counts as present. Objects,
                // arrays and booleans count when their string form is non-blank.
                value == null || value == JSONObject.NULL -> false
                value is String -> value.trim().isNotEmpty()
                value is Number -> true
                else -> value.toString().isNotBlank()
            }
        }
    }
}
