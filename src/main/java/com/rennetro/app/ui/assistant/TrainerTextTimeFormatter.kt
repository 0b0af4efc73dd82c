/*
 * Turns an ISO-8601 UTC timestamp into a display string in Shanghai time by trying several parse
 * patterns in turn. Null or blank input gets a fixed placeholder, and input that no pattern parses
 * is returned unchanged.
 */
package com.rennetro.app.ui.assistant

import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

object TrainerTextTimeFormatter {
    fun display(raw: String?): String {
        if (raw.isNullOrBlank()) return "时间未知"
        // A new formatter is built on each call, so no instance is shared between threads.
        val output = SimpleDateFormat("yyyy年MM月dd日 HH:mm", Locale.CHINA).apply {
            timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        }
        // The X patterns accept an explicit offset or Z; the quoted 'Z' patterns treat Z as
        // literal text and rely on the UTC parser zone, so 04:30 UTC prints as 12:30.
        for (pattern in listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSX",
            "yyyy-MM-dd'T'HH:mm:ssX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'"
        )) {
            // A parse failure becomes null and the loop moves on to the next pattern.
            runCatching {
                val parser = SimpleDateFormat(pattern, Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }
                parser.parse(raw)
            }.getOrNull()?.let { return output.format(it) }
        }
        return raw
    }
}
