package com.example.tripforfun

import java.util.Locale

fun updateIfNewer(
    currentVersionName: String,
    info: AppVersionInfo,
): AppVersionInfo? = info.takeIf { compareVersionNames(it.versionName, currentVersionName) > 0 }

internal fun ReleaseChannel.toServerChannel(): String = when (this) {
    ReleaseChannel.LEGACY_DEBUG -> "debug"
    ReleaseChannel.RELEASE -> "release"
}

/**
 * Drops separators such as colons, then requires exactly 64 hex digits; null or any other length
 * gives null.
 */
fun normalizeSha256Fingerprint(value: String?): String? {
    val cleaned = value
        ?.filter { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
        ?.lowercase(Locale.ROOT)
        .orEmpty()
    return cleaned.takeIf { it.length == 64 }
}

/**
 * Missing parts count as 0, so 1.2 equals 1.2.0; non-numeric parts are dropped, shifting later
 * parts left.
 */
private fun compareVersionNames(left: String, right: String): Int {
    val leftParts = baseVersionParts(left)
    val rightParts = baseVersionParts(right)
    val maxSize = maxOf(leftParts.size, rightParts.size)
    repeat(maxSize) { index ->
        val leftValue = leftParts.getOrElse(index) { 0 }
        val rightValue = rightParts.getOrElse(index) { 0 }
        if (leftValue != rightValue) return leftValue.compareTo(rightValue)
    }
    return 0
}

private fun baseVersionParts(value: String): List<Int> {
    val normalized = normalizedVersionName(value)
    return normalized.removeSuffix("-debug")
        .split('.')
        .mapNotNull { it.toIntOrNull() }
}

private fun normalizedVersionName(value: String): String = value.removePrefix("v").trim()
