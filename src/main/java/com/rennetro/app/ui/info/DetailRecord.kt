/*
 * Immutable value holding one message's sender, type, text, conversation, rendering output and
 * attached-file details; as a data class it gets field-wise equality and copy().
 */
package com.rennetro.app.ui.info

internal data class DetailRecord(
    val msgId: String,
    val senderName: String,
    val senderId: String,
    val msgType: String,
    val summary: String,
    val timestamp: Long,
    val rawText: String,
    val conversationId: String,
    val renderSource: String,
    val renderedHtml: String,
    val fileName: String,
    val fileSizeBytes: Long,
    val fileSize: String,
    val fileUrl: String,
    val docId: String,
    val ossKey: String,
    val localPath: String,
    val fileLocalPath: String,
    val mimeType: String,
    val fileExtension: String,
)
