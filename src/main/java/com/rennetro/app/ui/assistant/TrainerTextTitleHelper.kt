/*
 * Builds a title from the first sentence of a text, cut to 20 characters plus an ellipsis.
 */
package com.rennetro.app.ui.assistant

object TrainerTextTitleHelper {
    fun generateTitle(text: String): String {
        val source = text.trim()
        if (source.isEmpty()) return "未命名文本"

        // Text that starts with a terminator, such as "?abc", has an empty first segment and gets
        // the placeholder.
        val firstSentence = source.split('。', '.', '！', '!', '？', '?', '\n').firstOrNull().orEmpty().trim()
        if (firstSentence.isEmpty()) return "未命名文本"
        return if (firstSentence.length > 20) "${firstSentence.take(20)}..." else firstSentence
    }
}
