/*
 * Holds every optional way an image message can be sourced (inline Base64 text, local paths, URLs,
 * OSS keys) plus pixel size, all nullable.
 */
package com.rennetro.app.ui.info

data class FriendChatImagePayload(
    val thumbnailBase64: String?,
    val thumbBase64: String?,
    val imageBase64: String?,
    val localPath: String?,
    val localRelativePath: String?,
    val fileLocalPath: String?,
    val thumbnailLocalPath: String?,
    val thumbnailUrl: String?,
    val fileUrl: String?,
    val ossKey: String?,
    val thumbnailOssKey: String?,
    val pixelWidth: Int?,
    val pixelHeight: Int?,
)
