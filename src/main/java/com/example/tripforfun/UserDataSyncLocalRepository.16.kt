package com.example.tripforfun

import android.util.Base64
import androidx.room.withTransaction
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.decodeFromJsonElement

/**
 * Caps how many trips one repair pass loads and rebuilds.
 */
private const val MAX_LOCAL_ROUTE_MATERIALIZATION_REPAIRS_PER_PASS = 50

class UserDataSyncLocalRepository(
    internal val db: AppDatabase,
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
) {
    internal suspend fun applyRemoteRouteArtifactChange(change: UserSyncChangeDto): Boolean {
        if (change.isDeleteOperation) {
            db.tripRouteArtifactDao().deleteByTripId(change.entityId)
            db.trackPointDao().deletePointsForTrip(change.entityId)
            return true
        }
        // Returns false without applying when the trip is not stored locally. Deletes above skip
        // this check.
        db.tripDao().getTripById(change.entityId) ?: return false
        val payloadJson = change.payload
            ?: error("Pulled route artifact ${change.entityId} did not include a payload.")
        val payload = tripForFunNetworkJson.decodeFromJsonElement<UserSyncTripRouteArtifactPayloadDto>(payloadJson)
        val compressedPayloadBase64 = change.compressedPayloadBase64
            ?.takeIf { it.isNotBlank() }
            ?: error("Pulled route artifact ${change.entityId} did not include compressed raw archive bytes.")
        val compressedRawArchive = Base64.decode(compressedPayloadBase64, Base64.DEFAULT)
        // The compressed bytes are checked before gunzip, so corrupt or mismatched input fails
        // here instead of being decompressed. The raw checksum below then confirms the
        // decompressed archive.
        if (sha256Hex(compressedRawArchive) != payload.rawArchiveCompressedSha256) {
            error("Pulled route artifact ${change.entityId} compressed checksum did not match.")
        }
        val rawArchive = gunzip(compressedRawArchive)
        if (sha256Hex(rawArchive) != payload.rawArchiveSha256) {
            error("Pulled route artifact ${change.entityId} raw archive checksum did not match.")
        }
        val rawArchiveDto = tripForFunNetworkJson.decodeFromString<UserSyncRecordedRawArchiveDto>(rawArchive.decodeToString())
        val rawPoints = restoreRawGeoPoints(rawArchiveDto)
        val effectivePoints = restoreEffectiveGeoPoints(payload.effectiveSnapshot)
        // A route needs at least one raw point and two effective points. Every check above throws
        // before anything is written, so a bad change leaves the stored artifact and points
        // untouched.
        if (rawPoints.isEmpty() || effectivePoints.size < 2) {
            error("Pulled route artifact ${change.entityId} did not restore usable route points.")
        }
        val effectiveSnapshotJson = tripForFunNetworkJson.encodeToString(payload.effectiveSnapshot)
        val routeActivityJson = payload.effectiveSnapshot.routeActivity
            ?.let { tripForFunNetworkJson.encodeToString(it) }
        val now = nowProvider()
        // updatedAtMs is never earlier than generatedAtMs. For example, generatedAtMs 2000 and now
        // 1500 give 2000.
        db.tripRouteArtifactDao().upsert(
            TripRouteArtifactEntity(
                tripId = payload.tripId,
                artifactVer = payload.ver,
                source = payload.effectiveSnapshot.source,
                rawArchiveCompressed = compressedRawArchive,
                rawArchiveEncoding = payload.rawArchiveEncoding,
                rawArchiveJsonBytes = payload.rawArchiveJsonBytes,
                rawArchiveCompressedBytes = compressedRawArchive.size,
                rawArchiveSha256 = payload.rawArchiveSha256,
                rawArchiveCompressedSha256 = payload.rawArchiveCompressedSha256,
                effectiveSnapshotJson = effectiveSnapshotJson,
                effectiveSnapshotBytes = payload.effectiveSnapshotBytes,
                effectiveSnapshotSha256 = payload.effectiveSnapshotSha256,
                routeActivityJson = routeActivityJson,
                originalPointCount = payload.originalPointCount,
                effectivePointCount = payload.effectivePointCount,
                distanceMeters = payload.distanceMeters,
                durationMillis = payload.durationMillis,
                payloadHash = change.payloadHash,
                syncState = "synced",
                syncUpdatedAtMs = now,
                lastSyncedRevision = change.serverRevision,
                lastSyncError = null,
                lastSyncAttemptAtMs = null,
                createdAtMs = payload.generatedAtMs,
                updatedAtMs = maxOf(payload.generatedAtMs, now),
            ),
        )
        // Rebuild the trip's track points from the restored raw and effective route points.
        val rebuiltPoints = restoredRouteTrackPoints(payload.tripId, rawPoints, effectivePoints)
        // Existing points are deleted before inserting, so the rebuilt set replaces the old points
        // instead of adding duplicates.
        db.trackPointDao().deletePointsForTrip(payload.tripId)
        db.trackPointDao().insertAll(rebuiltPoints)
        return true
    }

    private suspend fun repairMissingRouteMaterializationsFromLocalArtifacts(): Int {
        val missingTripIds = db.tripDao().getRouteBackedTripIdsMissingEffectivePoints(
            MAX_LOCAL_ROUTE_MATERIALIZATION_REPAIRS_PER_PASS,
        )
        if (missingTripIds.isEmpty()) return 0
        var repairedTripCount = 0
        // All repairs in one pass run in a single transaction.
        db.withTransaction {
            repairedTripCount = repairMissingRouteMaterializationsInTransaction(
                missingTripIds,
                repairedTripCount,
            )
        }
        return repairedTripCount
    }

}
