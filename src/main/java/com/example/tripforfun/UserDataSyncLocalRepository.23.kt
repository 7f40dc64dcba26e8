package com.example.tripforfun

import kotlinx.serialization.encodeToString

class UserDataSyncLocalRepository(
    private val db: AppDatabase
) {

    // Stores the raw archive gzipped and the effective snapshot as JSON, queues the upserts
    // the new sync state calls for, then refreshes the trip's POIs and the local sync status.
    private suspend fun persistRouteArtifact(artifacts: UserSyncTripRouteArtifactsDto, generatedAtMs: Long, trip: Trip): TripRouteArtifactEntity {
        val rawJson = tripForFunNetworkJson.encodeToString(artifacts.rawArchive)
        val effectiveJson = tripForFunNetworkJson.encodeToString(artifacts.effectiveSnapshot)
        val activityJson = artifacts.effectiveSnapshot.routeActivity?.let { tripForFunNetworkJson.encodeToString(it) }
        val rawBytes = rawJson.encodeToByteArray()
        val effectiveBytes = effectiveJson.encodeToByteArray()
        val compressedBytes = gzip(rawBytes)
        // The raw hash is taken over the uncompressed JSON; compressedSha only describes the
        // stored blob.
        val rawSha = sha256Hex(rawBytes)
        val compressedSha = sha256Hex(compressedBytes)
        val effectiveSha = sha256Hex(effectiveBytes)
        // The combined hash covers both uncompressed payloads, so a change in either one changes
        // it, while different gzip output alone never does.
        val payloadHash = sha256Hex("$rawSha:$effectiveSha".encodeToByteArray())
        val dao = db.tripRouteArtifactDao()
        // This must be read before the upsert below; reading it afterwards would compare the new
        // hash with itself.
        val existing = dao.getByTripId(artifacts.tripId)
        val nextSyncState = routeArtifactSyncStateAfterRefresh(existing?.payloadHash, existing?.syncState, payloadHash)
        // lastSyncedAt and serverRevision are kept only while the state stays "synced"; any other
        // state clears them.
        val entity = TripRouteArtifactEntity(
            tripId = artifacts.tripId,
            ver = artifacts.ver,
            source = artifacts.effectiveSnapshot.source,
            rawArchivePayloadBlob = compressedBytes,
            rawArchiveContentEncoding = "json+gzip",
            rawArchivePayloadSizeBytes = rawBytes.size,
            rawArchiveCompressedPayloadSizeBytes = compressedBytes.size,
            rawArchivePayloadSha256 = rawSha,
            rawArchiveCompressedPayloadSha256 = compressedSha,
            effectivePayloadJson = effectiveJson,
            effectivePayloadSizeBytes = effectiveBytes.size,
            effectivePayloadSha256 = effectiveSha,
            routeActivityJson = activityJson,
            rawPointCount = artifacts.rawArchive.pointCount,
            effectivePointCount = artifacts.effectiveSnapshot.routeGeometry.exact2D.pointCount,
            distanceMeters = artifacts.effectiveSnapshot.distanceMeters,
            durationMillis = artifacts.effectiveSnapshot.durationMillis,
            payloadHash = payloadHash,
            syncState = nextSyncState,
            lastSyncedAt = if (nextSyncState == "synced") existing?.lastSyncedAt else null,
            serverRevision = if (nextSyncState == "synced") existing?.serverRevision else null,
            refreshRequestedForVer = null,
            failureCode = null,
            computedAtMs = artifacts.generatedAtMs,
            updatedAtEpochMs = generatedAtMs
        )
        dao.upsert(entity)
        enqueueTripUpsert(trip, entity)
        // The trip upsert is always queued; the artifact upsert is queued only when the new state
        // is not "synced".
        if (nextSyncState != "synced") {
            enqueueRouteArtifactUpsert(entity)
        }
        refreshTripPoisForSyncableTripInternal(trip, "route_artifact_refresh")
        refreshLocalStatus()
        return entity
    }

}
