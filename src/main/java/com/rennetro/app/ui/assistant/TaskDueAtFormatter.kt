/*
 * Turns loosely formatted due-time strings into Instants and formats them for display, for an
 * editor field, for a sheet header, and back for the API. Every string path goes through
 * parseToInstant, which tries ISO instant, then ISO offset date-time, then local patterns, then a
 * normalized fallback. Local times are read in the device zone current at the time of the call.
 * formatForApi goes the other way, from a Calendar to a UTC ISO string.
 */
package com.rennetro.app.ui.assistant

import android.util.Log
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object TaskDueAtFormatter {
    /**
     * A getter rather than a stored value, so a change of device zone is picked up on the next
     * call.
     */
    private val systemZone: ZoneId
        get() = ZoneId.systemDefault()

    /**
     * Applied after "T" and "Z" are stripped. The patterns with milliseconds catch values that
     * have fractional seconds but no zone.
     */
    private val fallbackPatterns = listOf(
        "yyyy-MM-dd HH:mm:ss.SSS",
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd HH:mm"
    )

    private val primaryPatterns = listOf(
        "yyyy-MM-dd HH:mm:ss",
        "yyyy-MM-dd HH:mm",
        "yyyy-MM-dd",
        "yyyy-MM-dd'T'HH:mm:ss",
        "yyyy-MM-dd'T'HH:mm"
    )

    fun parseToInstant(value: String?): Instant? {
        val raw = value?.trim().orEmpty()
        if (raw.isEmpty()) return null

        // runCatching is inline, so the return leaves parseToInstant on success. A failure just
        // falls through to the next attempt.
        runCatching {
            return Instant.parse(raw)
        }

        // Handles values that carry an explicit offset, such as +08:00.
        runCatching {
            return OffsetDateTime.parse(raw).toInstant()
        }

        primaryPatterns.forEach { pattern ->
            runCatching {
                val formatter = DateTimeFormatter.ofPattern(pattern, Locale.CHINA)
                // A date alone cannot parse as LocalDateTime, so it becomes midnight in the system
                // zone.
                if (pattern == "yyyy-MM-dd") {
                    return LocalDate.parse(raw, formatter)
                        .atStartOfDay(systemZone)
                        .toInstant()
                }
                return LocalDateTime.parse(raw, formatter)
                    .atZone(systemZone)
                    .toInstant()
            }
        }

        // Because "Z" is removed here, any value that reaches this point is read as local time,
        // not UTC.
        val normalized = raw
            .replace("T", " ")
            .replace("Z", "")

        fallbackPatterns.forEach { pattern ->
            runCatching {
                val formatter = DateTimeFormatter.ofPattern(pattern, Locale.CHINA)
                return LocalDateTime.parse(normalized, formatter)
                    .atZone(systemZone)
                    .toInstant()
            }
        }

        // Null when no format matches.
        return null
    }

    fun parseToDate(value: String?): Date? {
        return parseToInstant(value)?.let(Date::from)
    }

    private val displayFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.CHINA)
    private val editorFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.CHINA)

    fun formatForDisplay(value: String?): String {
        val instant = parseToInstant(value)
        if (instant == null) {
            Log.d("TaskDueAtFormatter", "formatForDisplay raw=${value ?: "null"} instant=null display=${"待定"}")
            // Unparseable or blank input shows a fixed placeholder and logs the raw value.
            return "待定"
        }
        val display = displayFormatter.format(instant.atZone(ZoneId.of(TimeZone.getDefault().id)))
        Log.d("TaskDueAtFormatter", "formatForDisplay raw=${value ?: "null"} instant=$instant display=$display")
        return display
    }

    fun formatSheetDate(date: Date): String {
        val formatter = DateTimeFormatter.ofPattern("yyyy年MM月dd日  HH:mm", Locale.CHINA)
        return formatter.format(date.toInstant().atZone(systemZone))
    }

    fun normalizeForEditor(value: String?): String? {
        // If parsing fails, the trimmed raw text is returned with T and Z removed and cut to 16
        // characters, the length of "yyyy-MM-dd HH:mm". Blank input gives null.
        val instant = parseToInstant(value)
            ?: return value
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?.replace("T", " ")
                ?.replace("Z", "")
                ?.take(16)
        return editorFormatter.format(instant.atZone(systemZone))
    }

    fun formatForApi(calendar: Calendar): String {
        // Calendar months are zero-based, hence the +1. Seconds are dropped.
        val localDateTime = LocalDateTime.of(
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH) + 1,
            calendar.get(Calendar.DAY_OF_MONTH),
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            0
        )
        // The fields are read in the system zone, not the Calendar's own zone. So 09:30 in a
        // +08:00 zone is sent as 01:30 with a Z suffix.
        return localDateTime
            .atZone(systemZone)
            .withZoneSameInstant(ZoneOffset.UTC)
            .toInstant()
            .truncatedTo(ChronoUnit.SECONDS)
            .toString()
    }
}
