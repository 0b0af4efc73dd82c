package com.rennetro.app.ui.profile

/**
 * Private to this file; pairs an icon resource id with its title.
 */
private data class CardItem(
    val iconResId: Int,
    val title: String,
)
