package com.rennetro.app.ui.info

import org.json.JSONObject

/**
 * The stored text of a text message: plain text, or a JSON envelope {v, kind:"text", text, quote}
 * when it quotes another message. The quote keys are the voice payload's (msgId, senderName,
 * previewText).
 */
object FriendChatTextContent {

    data class Quote(
        val messageId: String,
        val senderName: String,
        val previewText: String,
    )

    data class Parsed(
        val bodyText: String,
        val quote: Quote?,
    )

    /** Only a text message whose JSON says kind "text" is unwrapped; any other text is its own body. */
    fun parse(msgType: String, text: String): Parsed {
        if (msgType != "text" || !text.trimStart().startsWith("{")) return Parsed(text, null)
        val root = runCatching { JSONObject(text) }.getOrNull() ?: return Parsed(text, null)
        if (root.optString("kind").trim() != "text") return Parsed(text, null)
        val quote = root.optJSONObject("quote")?.let {
            val id = it.optString("msgId").trim()
            val sender = it.optString("senderName").trim()
            val preview = it.optString("previewText").trim()
            if (id.isNotEmpty() && sender.isNotEmpty() && preview.isNotEmpty()) Quote(id, sender, preview) else null
        }
        return Parsed(root.optString("text"), quote)
    }

    /** The text to send: the body as it is without a quote, else the envelope that parse reads back. */
    fun build(bodyText: String, quote: Quote?): String {
        if (quote == null) return bodyText
        return JSONObject()
            .put("v", 1)
            .put("kind", "text")
            .put("text", bodyText)
            .put("quote", JSONObject()
                .put("msgId", quote.messageId)
                .put("senderName", quote.senderName)
                .put("previewText", quote.previewText))
            .toString()
    }
}
