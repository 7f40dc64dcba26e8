/*
 * Serializable record pairing a trip's raw route archive metadata (encoding, digests, JSON and
 * compressed byte sizes) with an effective route snapshot, its digest and size, plus point counts,
 * distance and duration.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * Because ver has a default, kotlinx.serialization decodes a payload lacking it as version 1, and
 * by default omits ver from output when it equals 1.
 */
@Serializable
data class UserSyncTripRouteArtifactPayloadDto(
    val ver: Int = 1,
    val tripId: String,
    val generatedAtMs: Long,
    val rawArchiveEncoding: String,
    val rawArchiveSha256: String,
    val rawArchiveCompressedSha256: String,
    val rawArchiveJsonBytes: Int,
    val rawArchiveCompressedBytes: Int,
    val effectiveSnapshot: UserSyncEffectiveRouteSnapshotDto,
    val effectiveSnapshotSha256: String,
    val effectiveSnapshotBytes: Int,
    val originalPointCount: Int,
    val effectivePointCount: Int,
    val distanceMeters: Double,
    val durationMillis: Long
)
