/*
 * Stores a trip's route artifact: a compressed raw archive with its encoding, JSON and compressed
 * sizes and SHA-256 digests, an effective snapshot JSON with its size and digest, route totals,
 * and sync bookkeeping with server revision and last error.
 */
package com.example.tripforfun

/**
 * The generated equals and hashCode compare rawArchiveCompressed by array reference, so instances
 * holding separate arrays with equal bytes are unequal.
 */
data class TripRouteArtifactEntity(
    val tripId: String,
    val artifactVersion: Int,
    val source: String,
    val rawArchiveCompressed: ByteArray,
    val rawArchiveEncoding: String,
    val rawArchiveJsonBytes: Int,
    val rawArchiveCompressedBytes: Int,
    val rawArchiveSha256: String,
    val rawArchiveCompressedSha256: String,
    val effectiveSnapshotJson: String,
    val effectiveSnapshotBytes: Int,
    val effectiveSnapshotSha256: String,
    val routeActivityJson: String?,
    val originalPointCount: Int,
    val effectivePointCount: Int,
    val distanceMeters: Double,
    val durationMillis: Long,
    val payloadHash: String,
    val syncState: String,
    val lastSyncedAt: Long?,
    val serverRevision: Long?,
    val lastErrorCode: String?,
    val lastErrorMessage: String?,
    val generatedAt: Long,
    val updatedAt: Long,
)
