package com.ixvatro.lpt.util

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** Seconds as `HH:MM:SS` (whole seconds, never negative). */
fun formatDuration(seconds: Double): String {
    val total = seconds.toLong().coerceAtLeast(0)
    return "%02d:%02d:%02d".format(total / 3600, total % 3600 / 60, total % 60)
}

/** An ISO local date-time as `yyyy-MM-dd HH:mm`; "—" when missing, the raw text when unparsable. */
fun formatDateTime(iso: String?): String {
    if (iso.isNullOrBlank()) return "—"
    return runCatching { LocalDateTime.parse(iso).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")) }
        .getOrDefault(iso)
}
