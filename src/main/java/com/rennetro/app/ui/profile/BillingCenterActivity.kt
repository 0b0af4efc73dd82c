package com.rennetro.app.ui.profile

import com.rennetro.app.RenneTroApp
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

private val BILLING_SOURCE_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

private val BILLING_DISPLAY_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

private val BILLING_DISPLAY_ZONE = ZoneId.of("Asia/Shanghai")

// Source timestamps are in UTC; falls back to the raw text when parsing fails.
internal fun formatBillingCreatedAt(raw: String): String {
    val value = raw.trim()
    // Blank input is returned exactly as given, untrimmed.
    if (value.isEmpty()) return raw

    // Source and display patterns match, so only the zone shifts: 16:00 UTC shows as 00:00 the
    // next day in Asia/Shanghai (UTC+8).
    return runCatching {
        LocalDateTime
            .parse(value, BILLING_SOURCE_FORMATTER)
            .atOffset(ZoneOffset.UTC)
            .atZoneSameInstant(BILLING_DISPLAY_ZONE)
            .toLocalDateTime()
            .format(BILLING_DISPLAY_FORMATTER)
    }.getOrElse { raw }
}

/**
 * Adding 0.5 rounds to the nearest pixel: at density 2.75, 1.dp gives 3, not 2.
 */
internal val Int.dp: Int
    get() = (this * RenneTroApp.instance.resources.displayMetrics.density + 0.5f).toInt()
