/*
 * Holds the nullable fields describing a chat video: base64 thumbnails, local and relative paths,
 * URLs, storage keys, pixel size and duration in milliseconds.
 */
package com.rennetro.app.ui.info

data class FriendChatVideoPayload(
    val thumbnailBase64: String?,
    val thumbBase64: String?,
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
    val durationMs: Int?
)
