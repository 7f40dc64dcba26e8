/*
 * Storage contract for route artifacts, keyed by trip id. It covers upsert and lookups by trip,
 * counts and byte sums for totals, sync state updates for success and failure, and flows for
 * observing a trip's artifact and the outstanding count.
 */
package com.example.tripforfun

import kotlinx.coroutines.flow.Flow

interface TripRouteArtifactDao {
    suspend fun upsert(artifact: TripRouteArtifactEntity)

    suspend fun getByTripId(tripId: String): TripRouteArtifactEntity?

    fun observeByTripId(tripId: String): Flow<TripRouteArtifactEntity?>

    suspend fun countPendingOrFailed(): Int

    suspend fun countAll(): Int

    suspend fun countSynced(): Int

    suspend fun sumCompressedRouteBytes(): Long

    suspend fun sumUncompressedRouteBytes(): Long

    suspend fun sumSyncedCompressedRouteBytes(): Long

    /**
     * For both mark calls, the caller chooses the sync state string.
     */
    suspend fun markSynced(tripId: String, syncState: String, serverRevision: Long, lastSyncedAt: Long, updatedAt: Long)

    suspend fun markFailed(tripId: String, syncState: String, lastErrorCode: String, lastErrorMessage: String, updatedAt: Long)

    suspend fun deleteByTripId(tripId: String)

    fun observeOutstandingCount(): Flow<Int>
}
