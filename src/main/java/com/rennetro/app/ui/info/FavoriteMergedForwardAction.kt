/*
 * Holds one action's label, icons, destructive flag and click handler.
 */
package com.rennetro.app.ui.info

internal data class FavoriteMergedForwardAction(
    val title: String,
    val iconRes: Int,
    val rawSvgRes: Int?,
    val destructive: Boolean,
    val onClick: () -> Unit
)
