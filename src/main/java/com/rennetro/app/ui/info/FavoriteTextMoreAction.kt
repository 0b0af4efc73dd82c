/*
 * Carries one menu action's title, icon resources, destructive flag and click callback.
 */
package com.rennetro.app.ui.info

internal data class FavoriteTextMoreAction(
    val title: String,
    val iconRes: Int,
    val rawSvgRes: Int?,
    val destructive: Boolean,
    val onClick: () -> Unit
)
