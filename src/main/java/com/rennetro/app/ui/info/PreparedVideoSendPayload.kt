/*
 * Groups the details of one prepared video message (peer, file names and paths, thumbnail bytes,
 * pixel and thumbnail sizes, duration) into a file-private value.
 */
package com.rennetro.app.ui.info

private data class PreparedVideoSendPayload(
    val draftId: String,
    val peerUserId: String,
    val fileName: String,
    val mimeType: String,
    val optimisticPayloadText: String,
    val thumbnailData: ByteArray,
    val localPath: String,
    val localRelativePath: String,
    val pixelWidth: Int,
    val pixelHeight: Int,
    val thumbWidth: Int,
    val thumbHeight: Int,
    val durationMs: Int,
)
