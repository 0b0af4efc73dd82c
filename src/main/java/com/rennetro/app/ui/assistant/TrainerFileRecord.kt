/*
 * Holds one uploaded trainer file and derives its list-row subtitle and status color. Both read
 * status case-insensitively: processing, failed and rejected are matched, and any other value
 * counts as done.
 */
package com.rennetro.app.ui.assistant

import com.rennetro.app.ui.info.FileIconHelper

data class TrainerFileRecord(
    val id: String,
    val fileName: String,
    val ext: String,
    val status: String,  // processing / failed / rejected; anything else counts as done
    val createdAt: String?,
    val fileSize: Int?,
    val downloadUrl: String?
) {
    val subtitle: String get() {
        val parts = mutableListOf<String>()
        parts.add(when (status.lowercase()) {
            "processing" -> "处理中"
            "failed", "rejected" -> "处理失败"
            else -> "已完成"
        })
        // The size appears only when positive, so a null or zero fileSize with a blank createdAt
        // leaves the subtitle as just the status label.
        if (fileSize != null && fileSize > 0) parts.add(FileIconHelper.formatSize(fileSize.toLong()))
        if (!createdAt.isNullOrBlank()) parts.add(createdAt)
        return parts.joinToString(" · ")
    }

    val statusColor: Int get() = when (status.lowercase()) {
        "processing" -> 0xFFED941F.toInt()
        "failed", "rejected" -> 0xFFFF3B30.toInt()
        else -> 0xFF34C759.toInt()
    }
}
