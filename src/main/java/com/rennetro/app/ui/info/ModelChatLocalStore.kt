/*
 * Keeps a model chat history in one private SharedPreferences file: each session's messages as a
 * JSON array under its own key, a JSON list of session previews (id, title, update time), and the
 * id of the current session. Every public entry point first calls bootstrapIfNeeded, so a first
 * run always has a current session with an empty message list. Writes go through saveMessages and
 * saveSessionPreviews, and loads parse the same field names back with defaults. After any change
 * to the previews, the loop preview in InfoLocalStore is set to the newest titled session, or
 * cleared when there is none.
 */
package com.rennetro.app.ui.info

import android.content.Context
import android.content.SharedPreferences
import com.rennetro.app.info.InfoLocalStore
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object ModelChatLocalStore {
    private const val PREFS_NAME = "rennetro_model_chat"
    /**
     * The mere presence of this key marks the store as bootstrapped, even if its value is empty.
     */
    private const val KEY_CURRENT_CHAT_ID = "current_chat_id"
    private const val KEY_PREVIEWS = "session_previews"
    /**
     * Each session's messages live under this prefix plus the chat id, so a chat id "abc" is
     * stored under "session_messages_abc".
     */
    private const val KEY_SESSION_PREFIX = "session_messages_"

    fun bootstrapIfNeeded(context: Context) {
        val prefs = prefs(context)
        // Returns at once once any current chat id exists, so the reset below runs at most once
        // per preferences file.
        if (prefs.contains(KEY_CURRENT_CHAT_ID)) return
        val newId = UUID.randomUUID().toString()
        saveSessionPreviews(context, emptyList())
        prefs.edit()
            .putString(KEY_CURRENT_CHAT_ID, newId)
            .putString(KEY_SESSION_PREFIX + newId, JSONArray().toString())
            .apply()
        // The loop preview is cleared because the fresh store has no titled session to show.
        InfoLocalStore.clearLoopPreview(context)
    }

    fun currentChatId(context: Context): String {
        bootstrapIfNeeded(context)
        // After bootstrap the key is present, so the empty-string fallback only matters if the
        // stored value is null.
        return prefs(context).getString(KEY_CURRENT_CHAT_ID, "").orEmpty()
    }

    fun syncConversationPreviewFromLocalStoreIfNeeded(context: Context) {
        bootstrapIfNeeded(context)
        val sessions = loadSessionPreviews(context)
        val storedTitle = InfoLocalStore.storedLoopPreviewTitle(context)
        // A title already in InfoLocalStore is kept as is, unless it is that fixed default title
        // and no sessions exist, in which case it is cleared.
        if (storedTitle.isNotEmpty()) {
            if (storedTitle == "新对话" && sessions.isEmpty()) {
                InfoLocalStore.clearLoopPreview(context)
            }
            return
        }
        if (sessions.isEmpty()) {
            InfoLocalStore.clearLoopPreview(context)
            return
        }
        syncLoopPreviewFromSessions(context, sessions)
    }

    fun loadSessionPreviews(context: Context): List<ModelChatSessionPreview> {
        bootstrapIfNeeded(context)
        val raw = prefs(context).getString(KEY_PREVIEWS, "[]").orEmpty()
        // Malformed JSON yields an empty list rather than an exception, and the stored value is
        // left untouched.
        val array = runCatching { JSONArray(raw) }.getOrDefault(JSONArray())
        return buildList {
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                val chatId = obj.optString("chatId").trim()
                val title = obj.optString("title").trim()
                // Entries with a blank id or blank title are dropped, which is why an untitled
                // session never shows up here.
                if (chatId.isEmpty() || title.isEmpty()) continue
                add(
                    ModelChatSessionPreview(
                        chatId = chatId,
                        title = title,
                        updatedAt = obj.optLong("updatedAt")
                    )
                )
            }
        }.sortedByDescending { it.updatedAt }
    }

    fun replaceSessions(context: Context, previews: List<ModelChatSessionPreview>) {
        bootstrapIfNeeded(context)
        saveSessionPreviews(context, previews)
        syncLoopPreviewFromSessions(context, previews)
    }

    fun loadMessages(context: Context, chatId: String): List<ModelChatMessage> {
        bootstrapIfNeeded(context)
        // The migration runs before the read, so a session holding only the old greeting loads as
        // empty.
        migrateLegacyWelcomeMessageIfNeeded(context, chatId)
        val raw = prefs(context).getString(KEY_SESSION_PREFIX + chatId, null)
        // A missing or blank entry is written back as an empty array, so later reads find the key
        // present.
        if (raw.isNullOrBlank()) {
            saveMessages(context, chatId, emptyList())
            return emptyList()
        }
        // Unparsable JSON returns no messages without overwriting what is stored.
        val array = runCatching { JSONArray(raw) }.getOrDefault(JSONArray())
        return buildList {
            for (i in 0 until array.length()) {
                val obj = array.optJSONObject(i) ?: continue
                // A blank stored id gets a new random one on every read; it is only kept if these
                // messages are saved again.
                val id = obj.optString("id").ifBlank { UUID.randomUUID().toString() }
                // org.json optString returns "" for a missing key, so absent role and msgType fall
                // back to "assistant" and "text", and absent numbers read as 0.
                val role = obj.optString("role").ifBlank { "assistant" }
                val msgType = obj.optString("msgType").ifBlank { "text" }
                val text = obj.optString("text")
                val createdAt = obj.optLong("createdAt")
                val fileName = obj.optString("fileName")
                val fileSizeBytes = obj.optLong("fileSizeBytes")
                val fileUrl = obj.optString("fileUrl")
                val docId = obj.optString("docId")
                val ossKey = obj.optString("ossKey")
                val localPath = obj.optString("localPath")
                val fileLocalPath = obj.optString("fileLocalPath")
                val mimeType = obj.optString("mimeType")
                val fileExtension = obj.optString("fileExtension")
                val receiptType = obj.optString("receiptType")
                val stepArray = obj.optJSONArray("steps") ?: JSONArray()
                add(
                    ModelChatMessage(
                        id = id,
                        role = role,
                        msgType = msgType,
                        text = text,
                        createdAt = createdAt,
                        receiptType = receiptType,
                        steps = buildList {
                            for (stepIndex in 0 until stepArray.length()) {
                                // Steps are trimmed, and blank ones are dropped.
                                val step = stepArray.optString(stepIndex).trim()
                                if (step.isNotEmpty()) add(step)
                            }
                        },
                        fileName = fileName,
                        fileSizeBytes = fileSizeBytes,
                        fileUrl = fileUrl,
                        docId = docId,
                        ossKey = ossKey,
                        localPath = localPath,
                        fileLocalPath = fileLocalPath,
                        mimeType = mimeType,
                        fileExtension = fileExtension
                    )
                )
            }
        }
    }

    fun switchToSession(context: Context, chatId: String) {
        bootstrapIfNeeded(context)
        migrateLegacyWelcomeMessageIfNeeded(context, chatId)
        // The current id is set even when no preview exists for chatId.
        prefs(context).edit().putString(KEY_CURRENT_CHAT_ID, chatId).apply()
        loadSessionPreviews(context).firstOrNull { it.chatId == chatId }?.let {
            // The loop preview changes only when the session has a preview with a non-blank title;
            // otherwise it keeps its previous value.
            if (it.title.isNotBlank()) {
                InfoLocalStore.updateLoopPreview(context, it.title, it.updatedAt)
            }
        }
    }

    fun createNewSession(context: Context): String {
        bootstrapIfNeeded(context)
        val chatId = UUID.randomUUID().toString()
        // No preview is added here, so the new session stays out of loadSessionPreviews until a
        // titled save or exchange upserts one.
        saveMessages(context, chatId, emptyList())
        prefs(context).edit().putString(KEY_CURRENT_CHAT_ID, chatId).apply()
        return chatId
    }

    fun appendLocalExchange(context: Context, chatId: String, prompt: String) {
        bootstrapIfNeeded(context)
        val cleanPrompt = prompt.trim()
        // A blank prompt writes nothing and does not switch sessions.
        if (cleanPrompt.isEmpty()) return
        val now = System.currentTimeMillis()
        val current = loadMessages(context, chatId).toMutableList()
        current += ModelChatMessage(
            id = UUID.randomUUID().toString(),
            role = "user",
            msgType = "text",
            text = cleanPrompt,
            createdAt = now
        )
        // The fixed reply gets createdAt now + 1, so ordering by time always puts it after the
        // prompt.
        current += ModelChatMessage(
            id = UUID.randomUUID().toString(),
            role = "assistant",
            msgType = "text",
            text = "已收到，我们下一步继续把这段能力接完整。",
            createdAt = now + 1
        )
        saveMessages(context, chatId, current)
        upsertPreview(
            context,
            ModelChatSessionPreview(
                chatId = chatId,
                title = cleanPrompt.take(24).trim(),
                updatedAt = now
            )
        )
        InfoLocalStore.updateLoopPreview(context, cleanPrompt.take(24).trim(), now)
        // This makes chatId current; it also sets the loop preview again from the preview just
        // upserted.
        switchToSession(context, chatId)
    }

    fun hasMessages(context: Context, chatId: String): Boolean = loadMessages(context, chatId).isNotEmpty()

    fun saveConversation(
        context: Context,
        chatId: String,
        title: String,
        updatedAt: Long,
        messages: List<ModelChatMessage>
    ) {
        bootstrapIfNeeded(context)
        saveMessages(context, chatId, messages)
        // A blank title still saves the messages but leaves the preview list unchanged.
        title.trim().takeIf { it.isNotEmpty() }?.let { cleanTitle ->
            upsertPreview(context, ModelChatSessionPreview(chatId, cleanTitle, updatedAt))
        }
        // The loop preview follows the newest titled session overall, which need not be the chatId
        // just saved.
        syncLoopPreviewFromSessions(context, loadSessionPreviews(context))
    }

    private fun upsertPreview(context: Context, preview: ModelChatSessionPreview) {
        if (preview.title.isBlank()) return
        // Any older preview with the same chat id is removed first, so each id appears at most
        // once.
        val current = loadSessionPreviews(context).filterNot { it.chatId == preview.chatId }.toMutableList()
        // Putting it at index 0 does not fix its place, because saveSessionPreviews re-sorts by
        // updatedAt: upserting B at 9 into [A at 5, B at 3] stores [B at 9, A at 5], while B at 1
        // would land after A.
        current.add(0, preview)
        saveSessionPreviews(context, current)
    }

    private fun syncLoopPreviewFromSessions(context: Context, sessions: List<ModelChatSessionPreview>) {
        // When updatedAt values tie, maxByOrNull keeps the first such entry in the given order.
        val latest = sessions.filter { it.title.isNotBlank() }.maxByOrNull { it.updatedAt }
        if (latest == null) {
            InfoLocalStore.clearLoopPreview(context)
            return
        }
        InfoLocalStore.updateLoopPreview(context, latest.title, latest.updatedAt)
    }

    private fun saveMessages(context: Context, chatId: String, messages: List<ModelChatMessage>) {
        val array = JSONArray()
        messages.forEach { message ->
            array.put(
                JSONObject()
                    .put("id", message.id)
                    .put("role", message.role)
                    .put("msgType", message.msgType)
                    .put("text", message.text)
                    .put("createdAt", message.createdAt)
                    .put("receiptType", message.receiptType)
                    .put("steps", JSONArray().apply { message.steps.forEach { put(it) } })
                    .put("fileName", message.fileName)
                    .put("fileSizeBytes", message.fileSizeBytes)
                    .put("fileUrl", message.fileUrl)
                    .put("docId", message.docId)
                    .put("ossKey", message.ossKey)
                    .put("localPath", message.localPath)
                    .put("fileLocalPath", message.fileLocalPath)
                    .put("mimeType", message.mimeType)
                    .put("fileExtension", message.fileExtension)
            )
        }
        // This replaces the whole array for the session, so callers must pass the full message
        // list, not just new messages.
        prefs(context).edit().putString(KEY_SESSION_PREFIX + chatId, array.toString()).apply()
    }

    private fun saveSessionPreviews(context: Context, previews: List<ModelChatSessionPreview>) {
        val array = JSONArray()
        // Sorting on write keeps the stored list newest-first no matter how callers order it.
        previews.sortedByDescending { it.updatedAt }.forEach { preview ->
            array.put(
                JSONObject()
                    .put("chatId", preview.chatId)
                    .put("title", preview.title)
                    .put("updatedAt", preview.updatedAt)
            )
        }
        prefs(context).edit().putString(KEY_PREVIEWS, array.toString()).apply()
    }

    // Clears sessions whose only content is an old built-in assistant greeting.
    private fun migrateLegacyWelcomeMessageIfNeeded(context: Context, chatId: String) {
        val prefs = prefs(context)
        val key = KEY_SESSION_PREFIX + chatId
        val raw = prefs.getString(key, null).orEmpty()
        if (raw.isBlank()) return
        // Blank or unparsable data is left as it is.
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return
        // Only an array of exactly one message can qualify, so a greeting followed by any other
        // message is kept.
        if (array.length() != 1) return
        val obj = array.optJSONObject(0) ?: return
        val role = obj.optString("role").trim()
        val text = obj.optString("text").trim()
        if (role != "assistant") return
        // The trimmed text must exactly equal one of these two fixed greetings; the session is
        // then rewritten as an empty array.
        if (text == "你好，我是 Loop。我们继续。" || text == "你好，我是 Loop。我们从新的对话开始。") {
            saveMessages(context, chatId, emptyList())
        }
    }

    /**
     * All keys, including every session's messages, share this one file, opened in MODE_PRIVATE so
     * it is limited to the app.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
