/*
 * Holds the colour ints for a package card; borderColor is nullable, unlike the other five.
 */
package com.rennetro.app.ui.profile

import androidx.annotation.ColorInt

internal data class PackageTheme(
    @ColorInt val cardBackgroundColor: Int,
    @ColorInt val borderColor: Int?,
    @ColorInt val rateBackgroundColor: Int,
    @ColorInt val rateTextColor: Int,
    @ColorInt val creditsTextColor: Int,
    @ColorInt val badgeBackgroundColor: Int
)
