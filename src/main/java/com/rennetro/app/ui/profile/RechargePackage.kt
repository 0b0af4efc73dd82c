package com.rennetro.app.ui.profile

/**
 * A fixed top-up package of the billing centre. The sheet and the package card read desc and
 * recommended as description and isHot; credits are the amount in CNY times exchangeRate.
 */
internal data class RechargePackage(
    val name: String,
    val amount: Int,
    val desc: String,
    val recommended: Boolean
) {
    val description: String get() = desc

    val isHot: Boolean get() = recommended

    /** Credits per CNY, the rate the backend's promo preview also reports. */
    val exchangeRate: Int get() = 10

    val baseCredits: Int get() = amount * exchangeRate
}
