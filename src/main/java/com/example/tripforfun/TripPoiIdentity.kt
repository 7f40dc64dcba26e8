/*
 * Derives deterministic remote ids for trip POIs by SHA-256 hashing a pipe-joined string of a
 * version tag, trimmed trip id, E7 coordinates, timestamp and order index. The POI and PoiPoint
 * extensions keep any non-blank existing remoteId and hash only when it is null or blank.
 */
package com.example.tripforfun

import java.security.MessageDigest

private const val TRIP_POI_REMOTE_ID_PREFIX = "trip-poi"

/**
 * POI ID is derived from trip id, E7-rounded lat/lon, timestamp and order index.
 * This ensures:
 * - Same inputs = same ID (idempotent)
 * - Deterministic without a server round-trip
 */
fun stableTripPoiRemoteId(
    tripId: String,
    lat: Double,
    lon: Double,
    timestamp: Long,
    orderIndex: Int
): String {
    val latE7 = lat.toUserSyncE7Coordinate()
    val lonE7 = lon.toUserSyncE7Coordinate()
    // Negative timestamps and order indexes are clamped to 0, so -5 and 0 give the same id.
    val timestampNormalized = timestamp.coerceAtLeast(0L)
    val safeOrderIndex = orderIndex.coerceAtLeast(0)

    // Version tag leads the hashed source
    val source = listOf(
        "v1",
        tripId.trim(),
        latE7.toString(),
        lonE7.toString(),
        timestampNormalized.toString(),
        safeOrderIndex.toString()
    ).joinToString("|")

    // The result is the prefix, a hyphen and the first 24 of the 64 hex digits, which is 96 bits
    // of the digest.
    return "$TRIP_POI_REMOTE_ID_PREFIX-${source.encodeToByteArray().tripPoiSha256Hex().take(24)}"
}

fun POI.stableTripPoiRemoteId(fallbackOrderIndex: Int = orderIndex): String =
    remoteId?.takeIf { it.isNotBlank() }
        ?: stableTripPoiRemoteId(
            tripId = tripId,
            lat = lat,
            lon = lon,
            timestamp = timestamp,
            orderIndex = fallbackOrderIndex
        )

fun POI.withStableTripPoiRemoteId(fallbackOrderIndex: Int = orderIndex): POI =
    copy(remoteId = stableTripPoiRemoteId(fallbackOrderIndex))

/**
 * Applies the same keep-or-hash rule, taking tripId from the caller.
 */
fun PoiPoint.withStableTripPoiRemoteId(
    tripId: String,
    fallbackOrderIndex: Int = orderIndex
): PoiPoint =
    copy(
        remoteId = remoteId?.takeIf { it.isNotBlank() } ?: stableTripPoiRemoteId(
            tripId = tripId,
            lat = lat,
            lon = lon,
            timestamp = timestamp,
            orderIndex = fallbackOrderIndex
        )
    )

private fun ByteArray.tripPoiSha256Hex(): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(this)
    // Masking with 0xff maps each byte to 0..255, so -1 formats as "ff" rather than a negative
    // value.
    return digest.joinToString(separator = "") { byte ->
        "%02x".format(byte.toInt() and 0xff)
    }
}
