/*
 * Turns raw distances, speeds, dates and numbers into text for the user in a given locale, which
 * defaults to the device locale. Distance and speed clamp negatives to zero and pass through
 * formatUserNumber or formatUserInteger. Date strings fall back from a full ISO instant to a
 * leading yyyy-MM-dd part.
 */
package com.example.tripforfun

import java.text.DateFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.time.Instant
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

internal fun formatUserDistance(
    distanceMeters: Double,
    locale: Locale = Locale.getDefault(),
): String {
    // Negative input such as -5.0 is shown as "0 m".
    val safeDistanceMeters = distanceMeters.coerceAtLeast(0.0)
    // The switch compares the rounded metres: 1534 gives "1.5 km", and 999.6 gives "1 km" rather
    // than "1,000 m".
    return if (safeDistanceMeters.roundToInt() >= 1000) {
        val distanceKm = safeDistanceMeters / 1000.0
        "${formatUserNumber(distanceKm, maxFractionDigits = 1, locale = locale)} km"
    } else {
        "${formatUserInteger(safeDistanceMeters.roundToInt(), locale = locale)} m"
    }
}

internal fun formatUserSpeedKmh(
    speedKmh: Double,
    locale: Locale = Locale.getDefault(),
): String {
    val safeSpeedKmh = speedKmh.coerceAtLeast(0.0)
    return "${formatUserNumber(safeSpeedKmh, maxFractionDigits = 1, locale = locale)} km/h"
}

internal fun formatUserDateFromEpochMillis(
    millis: Long,
    locale: Locale = Locale.getDefault(),
): String = DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(Date(millis))

internal fun formatUserDateFromIsoLike(
    value: String?,
    locale: Locale = Locale.getDefault(),
): String? {
    val cleanValue = value?.trim()?.takeIf { it.isNotBlank() } ?: return null
    // A full instant with a zone, such as one ending in Z, is formatted directly; a parse failure
    // falls through to the date-only path.
    runCatching { Instant.parse(cleanValue).toEpochMilli() }.getOrNull()?.let { epochMillis ->
        return formatUserDateFromEpochMillis(epochMillis, locale)
    }
    // The first ten characters are read as a strict calendar date; if they don't parse they are
    // returned unchanged, and a shorter string gives null.
    if (cleanValue.length >= 10) {
        val datePart = cleanValue.take(10)
        val parsedDate = runCatching {
            SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).apply {
                isLenient = false
            }.parse(datePart)
        }.getOrNull()
        return parsedDate?.let { date ->
            formatUserDateFromEpochMillis(date.time, locale)
        } ?: datePart
    }
    return null
}

/**
 * Builds a new NumberFormat on every call; for example, 1.534 with maxFractionDigits 1 gives "1.5"
 * in an English locale.
 */
internal fun formatUserNumber(
    value: Double,
    maxFractionDigits: Int,
    minFractionDigits: Int = 0,
    locale: Locale = Locale.getDefault(),
): String = NumberFormat.getNumberInstance(locale).apply {
    this.maximumFractionDigits = maxFractionDigits
    this.minimumFractionDigits = minFractionDigits
}.format(value)

/**
 * Uses the locale's grouping, so 1234 becomes "1,234" in an English locale.
 */
internal fun formatUserInteger(
    value: Int,
    locale: Locale = Locale.getDefault(),
): String = NumberFormat.getIntegerInstance(locale).format(value)
