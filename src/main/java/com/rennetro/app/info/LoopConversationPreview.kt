/*
 * Holds a conversation's title and its last-update time in milliseconds.
 */
package com.rennetro.app.info

data class LoopConversationPreview(
    val title: String,
    val updatedAtMillis: Long,
)
