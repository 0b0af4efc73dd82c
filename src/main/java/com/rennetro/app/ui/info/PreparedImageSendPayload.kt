/*
 * Holds everything needed to send one image: ids, file name, MIME type, full and thumbnail bytes,
 * and both pixel sizes.
 */
package com.rennetro.app.ui.info

private data class PreparedImageSendPayload(
    val draftId: String,
    val peerUserId: String,
    val fileName: String,
    val mimeType: String,
    val optimisticPayloadText: String,
    val imageData: ByteArray,
    val thumbnailData: ByteArray,
    val pixelWidth: Int,
    val pixelHeight: Int,
    val thumbWidth: Int,
    val thumbHeight: Int,
)
