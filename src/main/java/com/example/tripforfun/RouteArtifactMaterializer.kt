/*
 * Rebuilds a trip's track points from its stored route artifact when the trip has none. The
 * transactional extension returns false if edited or original points already exist or no artifact
 * is stored. Otherwise restoreTrackPoints checks the encoding and three SHA-256 checksums,
 * decompresses and decodes both payloads, and passes the raw and effective points to
 * restoredRouteTrackPoints, which turns them into original and edited rows.
 */
package com.example.tripforfun

import androidx.room.withTransaction

suspend fun AppDatabase.materializeRouteArtifactTrackPointsIfAvailable(
    tripId: String,
): Boolean {
    // The emptiness check, delete and insert commit together; an exception thrown by
    // restoreTrackPoints aborts the transaction.
    return withTransaction {
        // Original points are queried only when no edited points exist.
        val existing = trackPointDao().getEditedPointsForTrip(tripId).ifEmpty {
            trackPointDao().getOriginalPointsForTrip(tripId)
        }
        if (existing.isNotEmpty()) return@withTransaction false

        val artifact = tripRouteArtifactDao().getByTripId(tripId) ?: return@withTransaction false
        val restorePoints = artifact.restoreTrackPoints()
        trackPointDao().deletePointsForTrip(tripId)
        trackPointDao().insertAll(restorePoints)
        true
    }
}

fun TripRouteArtifactEntity.restoreTrackPoints(): List<TrackPoint> {
    check(rawArchiveEncoding == "json+gzip") {
        "Route artifact $tripId uses unsupported archive encoding $rawArchiveEncoding."
    }
    // The compressed bytes are verified before gunzip and the JSON after, so corruption at either
    // layer throws IllegalStateException.
    check(rawArchiveCompressed.sha256Hex() == rawArchiveCompressedSha256) {
        "Route artifact $tripId compressed checksum did not match."
    }
    val rawArchiveJson = rawArchiveCompressed.gunzip()
    check(rawArchiveJson.sha256Hex() == rawArchiveSha256) {
        "Route artifact $tripId raw archive checksum did not match."
    }
    check(effectiveSnapshotJson.encodeToByteArray().sha256Hex() == effectiveSnapshotSha256) {
        "Route artifact $tripId effective snapshot checksum did not match."
    }

    val rawArchive = tripForFunNetworkJson.decodeFromString(
        UserSyncRecordedRawArchiveDto.serializer(),
        rawArchiveJson.decodeToString(),
    )
    val effectiveSnapshot = tripForFunNetworkJson.decodeFromString(
        UserSyncEffectiveRouteSnapshotDto.serializer(),
        effectiveSnapshotJson,
    )
    val rawPoints = rawArchive.restoreRawGeoPoints()
    val effectivePoints = effectiveSnapshot.restoreEffectiveGeoPoints()
    // Needs at least one raw point and two effective points.
    check(rawPoints.isNotEmpty() && effectivePoints.size >= 2) {
        "Route artifact $tripId did not restore usable route points."
    }
    return restoredRouteTrackPoints(
        tripId = tripId,
        rawPoints = rawPoints,
        effectivePoints = effectivePoints,
    )
}

// Raw points are stored as original track points, effective points as edited ones.
fun restoredRouteTrackPoints(
    tripId: String,
    rawPoints: List<GeoPoint>,
    effectivePoints: List<GeoPoint>,
): List<TrackPoint> {
    // Raw rows come first, then effective ones; for example, 3 raw and 2 effective points give 5
    // rows, the first 3 marked original.
    return rawPoints.map { point ->
        TrackPoint(
            tripId = tripId,
            lat = point.lat,
            lon = point.lon,
            timestamp = point.timestamp,
            isOriginal = true,
        )
    } + effectivePoints.map { point ->
        TrackPoint(
            tripId = tripId,
            lat = point.lat,
            lon = point.lon,
            timestamp = point.timestamp,
            isOriginal = false,
        )
    }
}
