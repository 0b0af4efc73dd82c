/*
 * Holds one trainer test chat message, optionally with its source count.
 */
package com.rennetro.app.ui.assistant

internal data class TrainerTestChatMessage(
    val id: String,
    val role: String,
    val content: String,
    val sourcesCount: Int? = null
)
