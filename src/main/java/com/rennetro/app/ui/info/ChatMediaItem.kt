/*
 * Carries one media entry's content URI, type, timing and album fields for the picker grid.
 */
package com.rennetro.app.ui.info

import android.net.Uri

internal data class ChatMediaItem(
    val id: Long,
    val contentUri: Uri,
    val isVideo: Boolean,
    val mimeType: String,
    val addedAtSeconds: Long,
    val durationMs: Long,
    val albumId: String,
    val albumName: String
)
