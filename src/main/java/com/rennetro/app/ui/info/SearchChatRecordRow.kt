/*
 * Holds one search result row's display-ready text and an optional avatar bitmap.
 */
package com.rennetro.app.ui.info

import android.graphics.Bitmap

data class SearchChatRecordRow(
    val msgId: String,
    val title: String,
    val previewText: String,
    val timeText: String,
    val avatarLabel: String,
    val avatarBitmap: Bitmap?
)
