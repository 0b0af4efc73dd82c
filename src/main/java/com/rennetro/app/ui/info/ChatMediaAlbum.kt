/*
 * Holds an album's id, display title and item count as plain values.
 */
package com.rennetro.app.ui.info

internal data class ChatMediaAlbum(
    val id: String,
    val title: String,
    val count: Int
)
