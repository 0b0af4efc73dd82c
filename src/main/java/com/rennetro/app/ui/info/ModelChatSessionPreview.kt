/*
 * Immutable summary of one chat: its id, title and update timestamp.
 */
package com.rennetro.app.ui.info

data class ModelChatSessionPreview(
    val chatId: String,
    val title: String,
    val updatedAt: Long
)
