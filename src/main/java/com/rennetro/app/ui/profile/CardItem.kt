package com.rennetro.app.ui.profile

/**
 * Pairs an icon resource id with its title.
 */
internal data class CardItem(
    val iconResId: Int,
    val title: String,
)
