/*
 * Keeps one chat conversation preview, a title plus an update time in milliseconds, in a private
 * SharedPreferences file, and turns raw conversation data into short display text for lists.
 * Writes go through updateLoopPreview, reads through loopPreview with a fallback title, and
 * clearLoopPreview removes both keys together. displayPreviewSnippet builds a label from a raw
 * message and its declared type, trying the type first, then a JSON payload, then keywords in the
 * text. displayTime formats a timestamp relative to today on the device clock, using China-locale
 * calendars and patterns.
 */
package com.rennetro.app.info

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONObject

object InfoLocalStore {
    private const val PREFS_NAME = "rennetro_info"
    private const val KEY_LOOP_TITLE = "ModelChatConversationPreviewTitle"
    private const val KEY_LOOP_UPDATED_AT = "ModelChatConversationPreviewUpdatedAt"

    /**
     * Only opens the preferences file; no key is read or written.
     */
    fun bootstrapIfNeeded(context: Context) {
        prefs(context)
    }

    /**
     * The stored title is trimmed, and a missing or blank title is replaced by a fixed
     * placeholder. A missing timestamp reads as 0.
     */
    fun loopPreview(context: Context): LoopConversationPreview {
        val prefs = prefs(context)
        val title = prefs.getString(KEY_LOOP_TITLE, null).orEmpty().trim()
        return LoopConversationPreview(
            title.ifBlank { "开始和 Mool 对话" },
            prefs.getLong(KEY_LOOP_UPDATED_AT, 0L),
        )
    }

    /**
     * Unlike loopPreview, this returns an empty string when nothing is stored, so callers can tell
     * that no preview exists.
     */
    fun storedLoopPreviewTitle(context: Context): String {
        return prefs(context).getString(KEY_LOOP_TITLE, null).orEmpty().trim()
    }

    fun updateLoopPreview(
        context: Context,
        title: String,
        updatedAtMillis: Long = System.currentTimeMillis(),
    ) {
        val value = title.trim()
        // A blank title is ignored, so the earlier preview and its timestamp stay as they were.
        if (value.isEmpty()) return
        // Both keys are written through one editor so title and time stay in step; apply commits
        // without waiting for the disk write.
        prefs(context)
            .edit()
            .putString(KEY_LOOP_TITLE, value)
            .putLong(KEY_LOOP_UPDATED_AT, updatedAtMillis)
            .apply()
    }

    fun clearLoopPreview(context: Context) {
        prefs(context)
            .edit()
            .remove(KEY_LOOP_TITLE)
            .remove(KEY_LOOP_UPDATED_AT)
            .apply()
    }

    /**
     * Fallback order is peer name, then a group label for type "group", then peer user id, then a
     * generic label. Values spelled "null" count as blank.
     */
    fun preferredDisplayName(item: InfoConversationPreview): String {
        return normalizeDisplayValue(item.peerName).ifBlank {
            when {
                item.type == "group" -> "群聊"
                normalizeDisplayValue(item.peerUserId).isNotBlank() -> normalizeDisplayValue(item.peerUserId)
                else -> "会话"
            }
        }
    }

    fun displayPreviewSnippet(rawMessage: String, messageType: String): InfoDisplaySnippet {
        val message = normalizeDisplayValue(rawMessage)
        val normalizedType = messageType.trim().lowercase(Locale.ROOT)

        // Most non-empty types return a label here. Only an empty type, or "text" with a non-blank
        // message, yields null and falls through to JSON and keyword checks.
        previewSnippetForType(normalizedType, message)?.let { return it }

        if (message.isBlank()) return InfoDisplaySnippet("点击查看会话")
        // A parse failure is swallowed, so plain text goes on to the keyword checks.
        val payload = runCatching { JSONObject(message) }.getOrNull()
        if (payload != null) {
            mapPreviewText(payload)?.let { return it }
        }

        // Not a structured payload: guess the kind from keywords in the raw text
        val lower = message.lowercase(Locale.ROOT)
        if (lower.contains("voice") || lower.contains("audio") || message.contains("语音")) {
            return InfoDisplaySnippet("语音消息")
        }
        if (lower.contains("image") || lower.contains("photo") || message.contains("图片")) {
            return InfoDisplaySnippet("[图片]")
        }
        if (lower.contains("video") || message.contains("视频")) {
            return InfoDisplaySnippet("[视频]")
        }
        if (lower.contains("file") || lower.contains("document") || message.contains("文件")) {
            return InfoDisplaySnippet("[文件]")
        }
        if (lower.contains("location") || lower.contains("latitude") || message.contains("位置") || message.contains("定位")) {
            return InfoDisplaySnippet("[位置]")
        }
        // Text longer than 120 characters is replaced by a generic label, for example a
        // 121-character message.
        return if (message.length > 120) InfoDisplaySnippet("新消息") else InfoDisplaySnippet(message)
    }

    fun displayTime(timeMillis: Long): String {
        // Negative times are clamped to the epoch.
        val safeTime = maxOf(0L, timeMillis)
        val date = Date(safeTime)
        val currentCalendar = Calendar.getInstance(Locale.CHINA)
        val targetCalendar = Calendar.getInstance(Locale.CHINA).apply { time = date }
        val currentDay = startOfDay(currentCalendar)
        val targetDay = startOfDay(targetCalendar)
        // Rounding absorbs 23- or 25-hour days around daylight-saving changes. For example,
        // 90,000,000 / 86,400,000 = 1.04 rounds to 1. Future times give a negative difference and
        // fall through to the year checks.
        val diffDays = Math.round((currentDay.timeInMillis - targetDay.timeInMillis) / 86_400_000.0).toInt()
        return when {
            diffDays == 0 -> format(date, "HH:mm")
            diffDays == 1 -> "昨天 ${format(date, "HH:mm")}"
            diffDays == 2 -> "前天 ${format(date, "HH:mm")}"
            // For example, a message from four days ago shows the weekday name plus HH:mm.
            diffDays in 3..6 -> "${weekdayString(targetCalendar)} ${format(date, "HH:mm")}"
            currentCalendar.get(Calendar.YEAR) == targetCalendar.get(Calendar.YEAR) ->
                format(date, "M月d日 HH:mm")
            else -> format(date, "yyyy年M月d日 HH:mm")
        }
    }

    private fun previewSnippetForType(type: String, rawMessage: String): InfoDisplaySnippet? {
        return when (type) {
            "" -> null
            "text" -> if (rawMessage.isBlank()) InfoDisplaySnippet("新消息") else null
            "image", "picture", "photo" -> InfoDisplaySnippet("[图片]")
            "audio", "voice" -> InfoDisplaySnippet("语音消息")
            "video" -> InfoDisplaySnippet("[视频]")
            "file", "doc", "document" -> InfoDisplaySnippet("[文件]")
            "location", "geo", "position" -> InfoDisplaySnippet("[位置]")
            "call" -> {
                // A message that is not JSON gives a null mediaMode, which selects the voice call
                // label.
                val mediaMode = runCatching { JSONObject(rawMessage).optString("mediaMode") }.getOrNull()
                if (mediaMode == "video") InfoDisplaySnippet("视频通话") else InfoDisplaySnippet("语音通话")
            }
            "mergedforward" -> InfoDisplaySnippet("[聊天记录]")
            else -> InfoDisplaySnippet("新消息")
        }
    }

    private fun mapPreviewText(payload: JSONObject): InfoDisplaySnippet? {
        // Keys are tried in this order and the first non-empty value wins; optString returns an
        // empty string for missing keys.
        val text = sequenceOf("text", "content", "message")
            .map { key -> payload.optString(key).trim() }
            .firstOrNull { it.isNotEmpty() }
            .orEmpty()
        val type = sequenceOf("kind", "msgType", "type", "messageType")
            .map { key -> payload.optString(key).trim().lowercase(Locale.ROOT) }
            .firstOrNull { it.isNotEmpty() }
            .orEmpty()
            .ifEmpty {
                // Untyped payloads carrying call-session fields are treated as calls
                if (payload.has("sessionId") || payload.has("direction") || payload.has("status")) "call" else ""
            }

        return when (type) {
            "text" -> InfoDisplaySnippet(text.ifEmpty { "新消息" })
            "image", "picture", "photo" -> InfoDisplaySnippet("[图片]")
            "audio", "voice" -> InfoDisplaySnippet("语音消息")
            "video" -> InfoDisplaySnippet("[视频]")
            "file", "doc", "document" -> InfoDisplaySnippet("[文件]")
            "location", "geo", "position" -> InfoDisplaySnippet("[位置]")
            "call" -> if (payload.optString("mediaMode") == "video") {
                InfoDisplaySnippet("视频通话")
            } else {
                InfoDisplaySnippet("语音通话")
            }
            "mergedforward" -> InfoDisplaySnippet("[聊天记录]")
            else -> if (text.isNotEmpty()) InfoDisplaySnippet(text) else null
        }
    }

    private fun prefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    private fun normalizeDisplayValue(value: String?): String {
        val trimmed = value?.trim().orEmpty()
        // The literal string "null" in any case, such as " NULL ", is treated as empty.
        if (trimmed.equals("null", ignoreCase = true)) return ""
        return trimmed
    }

    private fun weekdayString(calendar: Calendar): String {
        return when (calendar.get(Calendar.DAY_OF_WEEK)) {
            Calendar.MONDAY -> "星期一"
            Calendar.TUESDAY -> "星期二"
            Calendar.WEDNESDAY -> "星期三"
            Calendar.THURSDAY -> "星期四"
            Calendar.FRIDAY -> "星期五"
            Calendar.SATURDAY -> "星期六"
            Calendar.SUNDAY -> "星期日"
            else -> "星期"
        }
    }

    private fun startOfDay(calendar: Calendar): Calendar {
        // The calendar is cloned so that targetCalendar stays unchanged for the later weekday and
        // year reads in displayTime.
        val copy = calendar.clone() as Calendar
        copy.set(Calendar.HOUR_OF_DAY, 0)
        copy.set(Calendar.MINUTE, 0)
        copy.set(Calendar.SECOND, 0)
        copy.set(Calendar.MILLISECOND, 0)
        return copy
    }

    /**
     * Each call builds a fresh formatter, so no SimpleDateFormat, which is not thread-safe, is
     * shared between calls.
     */
    private fun format(date: Date, pattern: String): String =
        SimpleDateFormat(pattern, Locale.CHINA).format(date)
}
