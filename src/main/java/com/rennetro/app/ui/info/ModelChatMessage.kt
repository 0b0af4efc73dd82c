/*
 * Carries one immutable chat entry, so equality and copies compare every field.
 */
package com.rennetro.app.ui.info

/**
 * Only id, role, msgType, text and createdAt are required; every other field defaults to an empty
 * string or 0L.
 */
data class ModelChatMessage(
    val id: String,
    val role: String,
    val msgType: String,
    val text: String,
    val createdAt: Long,
    val receiptType: String = "",
    val steps: List<String> = emptyList(),
    val fileName: String = "",
    val fileSizeBytes: Long = 0L,
    val fileUrl: String = "",
    val docId: String = "",
    val ossKey: String = "",
    val localPath: String = "",
    val fileLocalPath: String = "",
    val mimeType: String = "",
    val fileExtension: String = ""
)
