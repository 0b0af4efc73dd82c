/*
 * Gathers favorite items from two backend sources, the user's uploaded files through
 * EditFileRepository and the favorites HTTP API, maps both into Item records, and mirrors them in
 * a FavoriteCacheStore split by Source. Callers fetch remote items, then pass them to
 * replaceRemoteFileCache or replaceRemoteFavoriteCache, and read them back with fetchCachedItems
 * or filter an in-memory list with filterItems. Tag updates and deletes go to the server first and
 * change the cache only when the reply carries ok true. cacheCreatedFavorite adds a newly created
 * favorite to the cache from its request and reply without refetching. Before a payload is cached,
 * large base64 fields are stripped and image or audio bytes are written to files whose path is
 * stored as localPath.
 */
package com.rennetro.app.ui.info

import android.content.Context
import android.util.Base64
import com.rennetro.app.auth.AuthBackendConfig
import com.rennetro.app.auth.AuthSessionStore
import com.rennetro.app.ui.assistant.EditFileRepository
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Network methods here block on HttpURLConnection, which Android rejects on the main thread, so
 * callers must run them on a background thread.
 */
class FavoriteRepository(
    private val context: Context
) {
    /**
     * Lazy, so EditFileRepository is created only when file items are first built.
     */
    private val editFileRepository by lazy {
        EditFileRepository(context)
    }
    /**
     * Obtained through getInstance on first use; every cache read and write below goes through
     * this one store reference.
     */
    private val cacheStore by lazy {
        FavoriteCacheStore.getInstance(context)
    }

    /**
     * With the defaults there is no category filter and no keyword, and any exception thrown by
     * the store is returned as a failed Result instead of being thrown.
     */
    fun fetchCachedItems(
        selectedFilter: FilterCategory? = null,
        keyword: String = ""
    ): Result<List<Item>> = runCatching {
        cacheStore.fetchItems(selectedFilter, keyword)
    }

    /**
     * True when either source has at least one cached row; the favorites count is skipped when the
     * files count is already positive.
     */
    fun hasAnyCachedItems(): Boolean {
        return cacheStore.countItems(source = Source.REMOTE_FILES) > 0 ||
            cacheStore.countItems(source = Source.REMOTE_FAVORITES) > 0
    }

    /**
     * Asks only about the favorites source; what counts as incomplete is decided inside the store.
     */
    fun hasIncompleteMergedForwardCache(): Boolean {
        return cacheStore.hasIncompleteMergedForwardItems(source = Source.REMOTE_FAVORITES)
    }

    /**
     * Passes REMOTE_FILES as the source, the same key hasAnyCachedItems counts, so favorite rows
     * are addressed separately.
     */
    fun replaceRemoteFileCache(items: List<Item>) {
        cacheStore.replace(items = items, source = Source.REMOTE_FILES)
    }

    fun replaceRemoteFavoriteCache(items: List<Item>) {
        cacheStore.replace(items = items, source = Source.REMOTE_FAVORITES)
    }

    /**
     * A failed fetchMyFiles already turns into an empty list inside buildRemoteFileItems, so this
     * Result fails only on errors raised while mapping.
     */
    fun fetchRemoteFileItems(): Result<List<Item>> = runCatching {
        buildRemoteFileItems()
    }

    /**
     * Network, HTTP and JSON parse exceptions become a failed Result, while a reply without ok
     * true is a successful empty list.
     */
    fun fetchRemoteFavoriteItems(): Result<List<Item>> = runCatching {
        fetchRemoteFavorites()
    }

    /**
     * Keeps an item only when it matches both the category and the keyword; the input list is not
     * changed.
     */
    fun filterItems(
        source: List<Item>,
        selectedFilter: FilterCategory?,
        keyword: String
    ): List<Item> {
        // The keyword and every searched field are lowercased with the same locale, so matching is
        // a case-insensitive substring test; for example "  Report " becomes "report" and matches
        // the title "Q3 REPORT.pdf".
        val normalizedKeyword = keyword.trim().lowercase(Locale.getDefault())
        return source
            .asSequence()
            .filter { item ->
                val matchesFilter = when (selectedFilter) {
                    null -> true
                    FilterCategory.TEXT -> item.kind == Kind.TEXT
                    FilterCategory.AUDIO -> item.kind == Kind.AUDIO
                    FilterCategory.IMAGE -> item.kind == Kind.IMAGE
                    FilterCategory.VIDEO -> item.kind == Kind.VIDEO
                    FilterCategory.FILE -> item.kind == Kind.FILE
                    FilterCategory.LOCATION -> item.kind == Kind.LOCATION
                    // Selected by the flag alone, whatever the kind; the mapping code sets the
                    // flag only for OTHER items.
                    FilterCategory.MERGED_FORWARD -> item.isMergedForward
                    // Matches any item that has non-blank tag text, whatever its kind.
                    FilterCategory.TAG -> !item.tagText.isNullOrBlank()
                    // Merged-forward items are left out here, so they appear under MERGED_FORWARD
                    // and not under OTHER as well.
                    FilterCategory.OTHER -> item.kind == Kind.OTHER && !item.isMergedForward
                }

                // A blank keyword matches every item; null fields are dropped before matching, and
                // timeText is never searched.
                val matchesKeyword = normalizedKeyword.isBlank() || listOfNotNull(
                    item.senderName,
                    item.tagText,
                    item.title,
                    item.subtitle,
                    item.bodyText
                ).any { value ->
                    value.lowercase(Locale.getDefault()).contains(normalizedKeyword)
                }

                matchesFilter && matchesKeyword
            }
            .toList()
    }

    /**
     * Sends a PUT whose body is {"tags": [...]} with at most one entry, or an empty array when the
     * tag is blank, and returns the server's ok flag.
     */
    fun updateFavoriteTag(itemId: String, tag: String): Result<Boolean> = runCatching {
        val encodedId = URLEncoder.encode(itemId, Charsets.UTF_8.name())
        val connection = openMutableConnection(
            url = URL("${AuthBackendConfig.baseUrl(context)}/api/favorites/$encodedId/tags"),
            method = "PUT"
        )
        try {
            // use closes the writer before readJson asks for the response code; HttpURLConnection
            // does not accept body writes once the response has been read.
            OutputStreamWriter(connection.outputStream, Charsets.UTF_8).use { writer ->
                val tagsArray = JSONArray().apply {
                    val trimmed = tag.trim()
                    if (trimmed.isNotEmpty()) {
                        put(trimmed)
                    }
                }
                writer.write(JSONObject().put("tags", tagsArray).toString())
            }
            // A missing or non-boolean ok counts as false, and so does a non-2xx reply read from
            // errorStream.
            val ok = readJson(connection).optBoolean("ok", false)
            if (ok) {
                // The cache is keyed by the raw id, not the URL-encoded one, and a blank tag
                // clears the cached tag text to null, matching the empty array that was sent.
                cacheStore.updateTagText(
                    itemId = itemId,
                    source = Source.REMOTE_FAVORITES,
                    tagText = tag.trim().takeIf { it.isNotBlank() }
                )
            }
            ok
        } finally {
            // Runs whether writing, reading or the cache update throws; the exception still
            // reaches runCatching and becomes a failed Result.
            connection.disconnect()
        }
    }

    /**
     * Sends a DELETE with no body, since openMutableConnection leaves doOutput false for DELETE,
     * and removes the cached row only when the reply has ok true.
     */
    fun deleteFavorite(itemId: String): Result<Boolean> = runCatching {
        val encodedId = URLEncoder.encode(itemId, Charsets.UTF_8.name())
        val connection = openMutableConnection(
            url = URL("${AuthBackendConfig.baseUrl(context)}/api/favorites/$encodedId"),
            method = "DELETE",
        )
        try {
            val ok = readJson(connection).optBoolean("ok", false)
            if (ok) {
                cacheStore.delete(itemId = itemId, source = Source.REMOTE_FAVORITES)
            }
            ok
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Builds a favorites cache row from the JSON that was sent to create a favorite and from the
     * server's reply. Kind, title, summary, tags and payload come from the request, while the id
     * and preferred sortAt come from the reply. The field fallbacks mirror fetchRemoteFavorites.
     * Any exception is swallowed by runCatching and nothing is cached.
     */
    fun cacheCreatedFavorite(
        requestBody: String,
        responseText: String
    ) {
        runCatching {
            val request = JSONObject(requestBody)
            // A blank reply is parsed as an empty object, which finds no item and returns early.
            val response = JSONObject(responseText.ifBlank { "{}" })
            // The item is looked up as top-level item, then data.item, then data itself; for
            // example {"data":{"id":"f1"}} uses data as the item.
            val item = response.optJSONObject("item")
                ?: response.optJSONObject("data")?.optJSONObject("item")
                ?: response.optJSONObject("data")
                ?: return
            val remoteId = item.optString("id").trim()
            if (remoteId.isBlank()) return

            // An unknown kind string means the item is not cached; "voice" is accepted as AUDIO.
            val kind = parseKind(request.optString("kind").trim()) ?: return
            val payload = request.optJSONObject("payload")
            val payloadJson = payload?.let { sanitizePayloadJsonForCache(it, kind, remoteId) }
            // Tries senderName, then favoriteSenderName, then a fixed label, so the sender is
            // never blank.
            val senderName = payload
                ?.optString("senderName")
                ?.trim()
                .orEmpty()
                .ifBlank { payload?.optString("favoriteSenderName")?.trim().orEmpty() }
                .ifBlank { "聊天消息" }
            val requestTitle = request.optString("title").trim()
            val summary = request.optString("summary").trim()
            val payloadText = payload?.optString("text")?.trim()?.takeIf { it.isNotEmpty() }
            val bodyText = payloadText ?: summary.takeIf { it.isNotEmpty() }
            val transcript = payload?.optString("transcript")?.trim()?.takeIf { it.isNotEmpty() }
            // Tags may be objects with a name or plain strings, joined with " · "; for example
            // [{"name":"work"},"urgent"] gives "work · urgent".
            val tagText = request.optJSONArray("tags")
                ?.let(::extractTagNames)
                ?.joinToString(" · ")
                ?.takeIf { it.isNotBlank() }
            // The reply's sortAt wins over the request's; if both are blank, the displayed time is
            // the fixed placeholder and the sort timestamp is the current time.
            val sortAt = item.optString("sortAt").trim().ifBlank { request.optString("sortAt").trim() }
            val fileName = payload?.optString("fileName")?.trim()?.takeIf { it.isNotEmpty() }
            // Only OTHER items can be merged-forward, and only when the payload holds a records or
            // messages array.
            val isMergedForward = kind == Kind.OTHER && isMergedForwardPayload(payload)

            cacheStore.upsert(
                item = Item(
                    id = remoteId,
                    kind = kind,
                    senderName = senderName,
                    timeText = formatRemoteTime(sortAt),
                    tagText = tagText,
                    title = when (kind) {
                        // Audio titles prefer the payload's displayText, then the request title,
                        // then a fixed label.
                        Kind.AUDIO -> payload
                            ?.optString("displayText")
                            ?.trim()
                            .orEmpty()
                            .ifBlank { requestTitle.ifBlank { "语音消息" } }
                        // File titles use the payload file name first, then the request title,
                        // then a fixed label.
                        Kind.FILE -> fileName ?: requestTitle.ifBlank { "文件" }
                        else -> requestTitle.ifBlank { bodyText.orEmpty().ifBlank { "收藏内容" } }
                    },
                    subtitle = if (kind == Kind.FILE && summary.isNotBlank()) summary else null,
                    bodyText = when (kind) {
                        // For audio and text, the summary is shown before the transcript; file
                        // items carry no body text.
                        Kind.AUDIO, Kind.TEXT -> summary.takeIf { it.isNotBlank() }
                            ?: transcript
                        Kind.FILE -> null
                        else -> summary.takeIf { it.isNotBlank() }
                    },
                    source = Source.REMOTE_FAVORITES,
                    sortTimestamp = parseRemoteTimestamp(sortAt),
                    remoteUrl = if (kind == Kind.FILE) {
                        payload?.optString("fileUrl")?.trim()?.takeIf { it.isNotEmpty() }
                    } else {
                        null
                    },
                    payloadJson = payloadJson,
                    docId = if (kind == Kind.FILE) {
                        payload?.optString("docId")?.trim()?.takeIf { it.isNotEmpty() }
                            ?: payload?.optString("doc_id")?.trim()?.takeIf { it.isNotEmpty() }
                    } else {
                        null
                    },
                    fileExtension = if (kind == Kind.FILE) {
                        payload?.optString("fileExtension")?.trim()?.takeIf { it.isNotEmpty() }
                            ?: fileName?.substringAfterLast('.', "")?.takeIf { it.isNotBlank() }
                    } else {
                        null
                    },
                    isMergedForward = isMergedForward
                ),
                source = Source.REMOTE_FAVORITES
            )
        }
    }

    /**
     * Keeps only pdf and docx files and maps each to a FILE item under REMOTE_FILES, with docId
     * equal to the file id and the tag text fixed to a label.
     */
    private fun buildRemoteFileItems(): List<Item> {
        val files = editFileRepository.fetchMyFiles().getOrDefault(emptyList())
        val allowedExtensions = setOf("pdf", "docx")
        return files.mapNotNull { file ->
            val extension = file.ext.orEmpty().lowercase(Locale.getDefault())
            if (extension !in allowedExtensions) return@mapNotNull null
            Item(
                id = file.id,
                kind = Kind.FILE,
                senderName = "我的文件",
                timeText = formatRemoteTime(file.updatedAt),
                tagText = "文件",
                title = file.displayName,
                subtitle = formatFileSubtitle(extension, file.sizeBytes?.toLong()),
                bodyText = null,
                source = Source.REMOTE_FILES,
                sortTimestamp = parseRemoteTimestamp(file.updatedAt),
                remoteUrl = file.fileUrl,
                payloadJson = null,
                docId = file.id,
                fileExtension = extension,
                isMergedForward = false
            )
        }
    }

    /**
     * Requests page 1 with pageSize 500, and no later pages are requested. Each entry is mapped
     * with the same fallbacks as cacheCreatedFavorite, but title, summary and tags come from the
     * entry itself and the time falls back from sortAt to createdAt.
     */
    private fun fetchRemoteFavorites(): List<Item> {
        val connection = openConnection(
            url = URL("${AuthBackendConfig.baseUrl(context)}/api/favorites?page=1&pageSize=500")
        )
        try {
            val json = readJson(connection)
            // optBoolean with no default gives false for a missing key, so an error body yields an
            // empty list, not a failure.
            if (!json.optBoolean("ok")) return emptyList()
            val itemsArray = json.optJSONArray("items") ?: JSONArray()
            return buildList(itemsArray.length()) {
                for (index in 0 until itemsArray.length()) {
                    // Entries that are not objects, and entries with an unknown kind, are skipped;
                    // the array length is only the capacity hint.
                    val item = itemsArray.optJSONObject(index) ?: continue
                    val remoteId = item.optString("id").trim()
                    val kind = parseKind(item.optString("kind").trim()) ?: continue
                    val payload = item.optJSONObject("payload")
                    val payloadJson = payload?.let { sanitizePayloadJsonForCache(it, kind, remoteId) }
                    val senderName = payload
                        ?.optString("senderName")
                        ?.trim()
                        .orEmpty()
                        .ifBlank { payload?.optString("favoriteSenderName")?.trim().orEmpty() }
                        .ifBlank { "聊天消息" }
                    val summary = item.optString("summary").trim().takeIf { it.isNotEmpty() }
                    val rawTitle = item.optString("title").trim().takeIf { it.isNotEmpty() }
                    val fileName = payload?.optString("fileName")?.trim()?.takeIf { it.isNotEmpty() }
                    val payloadText = payload?.optString("text")?.trim()?.takeIf { it.isNotEmpty() }
                    val transcript = payload?.optString("transcript")?.trim()?.takeIf { it.isNotEmpty() }
                    add(
                        Item(
                            id = remoteId,
                            kind = kind,
                            senderName = senderName,
                            timeText = formatRemoteTime(
                                item.optString("sortAt").trim().ifBlank { item.optString("createdAt").trim() }
                            ),
                            tagText = item.optJSONArray("tags")
                                ?.let(::extractTagNames)
                                ?.joinToString(" · ")
                                ?.takeIf { it.isNotEmpty() },
                            title = when (kind) {
                                Kind.AUDIO -> payload
                                    ?.optString("displayText")
                                    ?.trim()
                                    .orEmpty()
                                    .ifBlank { rawTitle ?: "语音消息" }
                                Kind.FILE -> fileName ?: rawTitle ?: "文件"
                                else -> rawTitle ?: (payloadText ?: summary).orEmpty().ifBlank { "收藏内容" }
                            },
                            subtitle = if (kind == Kind.FILE) summary else null,
                            bodyText = when (kind) {
                                Kind.AUDIO, Kind.TEXT -> summary ?: transcript
                                Kind.FILE -> null
                                else -> summary
                            },
                            source = Source.REMOTE_FAVORITES,
                            sortTimestamp = parseRemoteTimestamp(
                                item.optString("sortAt").trim().ifBlank { item.optString("createdAt").trim() }
                            ),
                            remoteUrl = if (kind == Kind.FILE) {
                                payload?.optString("fileUrl")?.trim()?.takeIf { it.isNotEmpty() }
                            } else {
                                null
                            },
                            payloadJson = payloadJson,
                            docId = if (kind == Kind.FILE) {
                                payload?.optString("docId")?.trim()?.takeIf { it.isNotEmpty() }
                                    ?: payload?.optString("doc_id")?.trim()?.takeIf { it.isNotEmpty() }
                            } else {
                                null
                            },
                            fileExtension = if (kind == Kind.FILE) {
                                payload?.optString("fileExtension")?.trim()?.takeIf { it.isNotEmpty() }
                                    ?: fileName?.substringAfterLast('.', "")
                            } else {
                                null
                            },
                            isMergedForward = kind == Kind.OTHER && isMergedForwardPayload(payload)
                        )
                    )
                }
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The match ignores case, and "voice" is an alias for AUDIO; any other value gives null, which
     * both mapping paths treat as "skip this item".
     */
    private fun parseKind(raw: String): Kind? {
        return when (raw.lowercase(Locale.getDefault())) {
            "text" -> Kind.TEXT
            "audio" -> Kind.AUDIO
            "voice" -> Kind.AUDIO
            "image" -> Kind.IMAGE
            "video" -> Kind.VIDEO
            "file" -> Kind.FILE
            "location" -> Kind.LOCATION
            "other" -> Kind.OTHER
            else -> null
        }
    }

    /**
     * Each element is read first as an object with a name field and otherwise as a plain string;
     * blank results are not added.
     */
    private fun extractTagNames(tagsArray: JSONArray): List<String> {
        return buildList {
            for (index in 0 until tagsArray.length()) {
                val tag = tagsArray.optJSONObject(index)?.optString("name")?.trim().orEmpty()
                if (tag.isNotBlank()) {
                    add(tag)
                } else {
                    tagsArray.optString(index).trim().takeIf { it.isNotEmpty() }?.let(::add)
                }
            }
        }
    }

    /**
     * A blank value gives a fixed placeholder, and an unparseable value is returned unchanged. A
     * parsed date is formatted as yyyy-MM-dd HH:mm in the device's default time zone.
     */
    private fun formatRemoteTime(raw: String?): String {
        if (raw.isNullOrBlank()) return "刚刚"
        val parsed = parseIsoDate(raw) ?: return raw
        return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(parsed)
    }

    /**
     * Missing or unparseable times get the current time, so those items sort as newest.
     */
    private fun parseRemoteTimestamp(raw: String?): Long {
        return parseIsoDate(raw)?.time ?: System.currentTimeMillis()
    }

    /**
     * SimpleDateFormat.parse accepts a matching prefix, so "yyyy-MM-dd" alone would accept a full
     * timestamp and drop the time. The most specific patterns are tried first, and the first
     * pattern that parses wins.
     */
    private fun parseIsoDate(raw: String?): Date? {
        if (raw.isNullOrBlank()) return null
        val patterns = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSX",
            "yyyy-MM-dd'T'HH:mm:ssX",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd",
        )
        // runCatching turns a ParseException into null so the next pattern is tried; a new
        // formatter per attempt avoids sharing SimpleDateFormat, which is not thread-safe.
        return patterns.firstNotNullOfOrNull { pattern ->
            runCatching {
                SimpleDateFormat(pattern, Locale.US).apply {
                    // Patterns with 'T' default to UTC when the zone designator allows it, while
                    // the plain patterns are read as device local time.
                    timeZone = if (pattern.contains("'T'")) TimeZone.getTimeZone("UTC") else TimeZone.getDefault()
                }.parse(raw)
            }.getOrNull()
        }
    }

    /**
     * Joins the uppercased extension and the size from FileIconHelper.formatSize with " · " and
     * drops blank parts; with a null size the result is only "PDF".
     */
    private fun formatFileSubtitle(ext: String, sizeBytes: Long?): String {
        val sizeText = sizeBytes?.let(FileIconHelper::formatSize).orEmpty()
        return listOf(ext.uppercase(Locale.getDefault()), sizeText)
            .filter(String::isNotBlank)
            .joinToString(" · ")
    }

    /**
     * Builds a GET request with 20-second connect and read timeouts. The token is sent as a bearer
     * header and as the lc_session cookie, and each auth header is added only when its value is
     * non-blank, so with no session the request carries no credentials.
     */
    private fun openConnection(url: URL): HttpURLConnection {
        val accessToken = AuthSessionStore.currentAccessToken(context).trim()
        val userId = AuthSessionStore.currentUserId(context).trim()
        return (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 20_000
            readTimeout = 20_000
            doInput = true
            setRequestProperty("Accept", "application/json")
            if (accessToken.isNotBlank()) {
                setRequestProperty("Authorization", "Bearer $accessToken")
                setRequestProperty("Cookie", "lc_session=$accessToken")
            }
            if (userId.isNotBlank()) {
                setRequestProperty("X-App-User-Id", userId)
            }
        }
    }

    /**
     * Reuses the GET setup and then overrides the method; only non-DELETE requests enable output
     * because only the PUT writes a body.
     */
    private fun openMutableConnection(url: URL, method: String): HttpURLConnection {
        return openConnection(url).apply {
            requestMethod = method
            doOutput = method != "DELETE"
            setRequestProperty("Content-Type", "application/json")
        }
    }

    /**
     * Reading responseCode sends the request. A non-2xx reply is read from errorStream, which may
     * be null and then becomes "{}". A body that is not JSON throws JSONException, which the
     * callers' runCatching captures.
     */
    private fun readJson(connection: HttpURLConnection): JSONObject {
        val stream = if (connection.responseCode in 200..299) {
            connection.inputStream
        } else {
            connection.errorStream
        }
        val body = stream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
        return JSONObject(body.ifBlank { "{}" })
    }

    /**
     * Only the presence of a records or messages array is checked; their contents are not read.
     */
    private fun isMergedForwardPayload(payload: JSONObject?): Boolean {
        if (payload == null) return false
        return payload.optJSONArray("records") != null || payload.optJSONArray("messages") != null
    }

    /**
     * Builds the string stored as Item.payloadJson. Merged-forward payloads are kept whole, with
     * no stripping and no size cap. Other payloads lose heavy keys and oversized strings, get a
     * localPath for materialized image or audio bytes, and are dropped to null when the result
     * exceeds MAX_CACHE_PAYLOAD_CHARS.
     */
    private fun sanitizePayloadJsonForCache(
        payload: JSONObject,
        kind: Kind,
        cacheKey: String
    ): String? {
        if (kind == Kind.OTHER && isMergedForwardPayload(payload)) {
            return payload.toString()
        }
        val sanitized = sanitizeJsonValueForCache(payload) as? JSONObject ?: return null
        if (kind == Kind.IMAGE) {
            // Reads the original payload, because the sanitized copy no longer holds the base64
            // fields.
            materializeImagePayloadForCache(payload, cacheKey)?.let { localPath ->
                sanitized.put("localPath", localPath)
            }
        }
        if (kind == Kind.AUDIO) {
            materializeAudioPayloadForCache(payload, cacheKey)?.let { localPath ->
                sanitized.put("localPath", localPath)
            }
        }
        val value = sanitized.toString()
        return value.takeIf { it.length <= MAX_CACHE_PAYLOAD_CHARS }
    }

    /**
     * Reuses an existing non-empty file at localPath; otherwise decodes audioBase64 into an .m4a
     * cache file named after cacheKey, or returns null when there is no audio data.
     */
    private fun materializeAudioPayloadForCache(payload: JSONObject, cacheKey: String): String? {
        val existingLocalPath = payload.optString("localPath").trim()
        if (existingLocalPath.isNotEmpty()) {
            val existingFile = File(existingLocalPath)
            if (existingFile.exists() && existingFile.length() > 0L) {
                return existingFile.absolutePath
            }
        }
        val audioBase64 = payload.optString("audioBase64").trim()
        if (audioBase64.isEmpty()) return null
        return writeBase64Cache(
            rawBase64 = audioBase64,
            cacheDirName = "favorite_voice_cache",
            cacheFileBaseName = "favorite_voice",
            cacheFileExtension = ".m4a",
            fallbackCacheKey = cacheKey
        )
    }

    /**
     * Checks three path keys in order for an existing non-empty file, then decodes the first
     * non-empty of three base64 keys.
     */
    private fun materializeImagePayloadForCache(payload: JSONObject, cacheKey: String): String? {
        val existingPaths = listOf("localPath", "fileLocalPath", "thumbnailLocalPath")
            .mapNotNull { key -> payload.optString(key).trim().takeIf(String::isNotEmpty) }
        for (path in existingPaths) {
            val file = File(path)
            if (file.exists() && file.length() > 0L) {
                return file.absolutePath
            }
        }
        val imageBase64 = listOf("imageBase64", "thumbnailBase64", "thumbBase64")
            .mapNotNull { key -> payload.optString(key).trim().takeIf(String::isNotEmpty) }
            .firstOrNull()
            ?: return null
        return writeBase64Cache(
            rawBase64 = imageBase64,
            cacheDirName = "favorite_image_cache",
            cacheFileBaseName = "favorite_image",
            cacheFileExtension = ".jpg",
            fallbackCacheKey = cacheKey
        )
    }

    /**
     * The file is named after fallbackCacheKey with "/" replaced by "_", so key "a/b" gives
     * "a_b.jpg"; a blank key falls back to the base name, which all such items share. An existing
     * non-empty file is reused without rewriting. Decode and IO errors give null.
     */
    private fun writeBase64Cache(
        rawBase64: String,
        cacheDirName: String,
        cacheFileBaseName: String,
        cacheFileExtension: String,
        fallbackCacheKey: String
    ): String? {
        return runCatching {
            // Strip a data-URI style prefix ("...;base64,") when present.
            val separatorIndex = rawBase64.indexOf(',')
            // The prefix is stripped only when the text before the first comma mentions base64;
            // otherwise the whole string is decoded.
            val normalizedRaw = if (
                separatorIndex >= 0 &&
                rawBase64.substring(0, separatorIndex).contains("base64", ignoreCase = true)
            ) {
                rawBase64.substring(separatorIndex + 1)
            } else {
                rawBase64
            }
            val bytes = Base64.decode(normalizedRaw.replace("\n", "").replace("\r", ""), Base64.DEFAULT)
            // This return leaves writeBase64Cache with null, so empty data never creates a file.
            if (bytes.isEmpty()) return null
            // The result of mkdirs is ignored; if the directory is missing, the write throws and
            // runCatching returns null.
            val cacheDir = File(context.cacheDir, cacheDirName).apply { mkdirs() }
            val fileName = fallbackCacheKey.ifBlank { cacheFileBaseName }
                .replace("/", "_")
            val cachedFile = File(cacheDir, "$fileName$cacheFileExtension")
            if (!cachedFile.exists() || cachedFile.length() == 0L) {
                FileOutputStream(cachedFile).use { it.write(bytes) }
            }
            cachedFile.absolutePath
        }.getOrNull()
    }

    /**
     * Recursively copies a JSON value for caching. Object keys in HEAVY_PAYLOAD_KEYS are removed
     * at any depth. Strings that look like large base64, or that exceed 8,000 characters, are
     * dropped. Numbers and booleans are kept, and other values are stringified under the same cap.
     * A null return drops the key or element, while JSON null is kept as JSONObject.NULL.
     */
    private fun sanitizeJsonValueForCache(value: Any?): Any? {
        return when (value) {
            null, JSONObject.NULL -> JSONObject.NULL
            is JSONObject -> JSONObject().apply {
                val keys = value.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    if (key in HEAVY_PAYLOAD_KEYS) continue
                    val sanitizedChild = sanitizeJsonValueForCache(value.opt(key)) ?: continue
                    put(key, sanitizedChild)
                }
            }
            is JSONArray -> JSONArray().apply {
                for (index in 0 until value.length()) {
                    // A dropped element is left out rather than replaced, so later elements move
                    // to lower indexes.
                    val sanitizedChild = sanitizeJsonValueForCache(value.opt(index)) ?: continue
                    put(sanitizedChild)
                }
            }
            is String -> value.takeUnless { text ->
                looksLikeOversizedBase64(text) || text.length > MAX_CACHE_STRING_CHARS
            }
            is Number, is Boolean -> value
            else -> value.toString().takeIf { it.length <= MAX_CACHE_STRING_CHARS }
        }
    }

    /**
     * Needs at least 2048 characters, then either a data: prefix or, after line breaks are
     * removed, only base64 alphabet characters.
     */
    private fun looksLikeOversizedBase64(value: String): Boolean {
        if (value.length < 2048) return false
        if (value.startsWith("data:", ignoreCase = true)) return true
        val normalized = value.replace("\n", "").replace("\r", "")
        if (normalized.length < 2048) return false
        return normalized.all { char ->
            char.isLetterOrDigit() || char == '+' || char == '/' || char == '='
        }
    }

    /**
     * One favorite row as shown and cached. sortTimestamp is in epoch milliseconds, timeText is
     * already formatted for display, and payloadJson is the sanitized payload string or null.
     */
    data class Item(
        val id: String,
        val kind: Kind,
        val senderName: String,
        val timeText: String,
        val tagText: String?,
        val title: String,
        val subtitle: String?,
        val bodyText: String?,
        val source: Source,
        val sortTimestamp: Long,
        val remoteUrl: String?,
        val payloadJson: String?,
        val docId: String?,
        val fileExtension: String?,
        val isMergedForward: Boolean
    )

    /**
     * Marks which fetch path produced an item; the cache store methods are called with it to
     * address that partition.
     */
    enum class Source {
        REMOTE_FILES,
        REMOTE_FAVORITES,
    }

    enum class Kind {
        TEXT,
        AUDIO,
        IMAGE,
        VIDEO,
        FILE,
        LOCATION,
        OTHER
    }

    /**
     * title holds the display label for each filter.
     */
    enum class FilterCategory(val title: String) {
        TEXT("文字信息"),
        AUDIO("语音信息"),
        IMAGE("图片"),
        VIDEO("视频"),
        FILE("文件"),
        LOCATION("地理位置"),
        MERGED_FORWARD("聊天记录"),
        TAG("标签"),
        OTHER("其他")
    }

    companion object {
        /**
         * The cap for the whole cached payload string; the next constant caps each single string
         * inside it.
         */
        private const val MAX_CACHE_PAYLOAD_CHARS = 120_000
        private const val MAX_CACHE_STRING_CHARS = 8_000
        /**
         * Removed from cached payloads at any depth; image and audio base64 are written to files
         * first, so their bytes remain reachable through localPath.
         */
        private val HEAVY_PAYLOAD_KEYS = setOf(
            "imageBase64",
            "thumbnailBase64",
            "thumbBase64",
            "audioBase64",
            "videoBase64",
            "fileBase64",
            "waveformBase64",
            "previewBase64"
        )
    }
}
