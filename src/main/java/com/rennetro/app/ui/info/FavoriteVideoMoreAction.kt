/*
 * Same shape as the text variant; FavoriteVideoPreviewActivity builds its popup menu rows from
 * these.
 */
package com.rennetro.app.ui.info

internal data class FavoriteVideoMoreAction(
    val title: String,
    val iconRes: Int,
    val rawSvgRes: Int?,
    val destructive: Boolean,
    val onClick: () -> Unit
)
