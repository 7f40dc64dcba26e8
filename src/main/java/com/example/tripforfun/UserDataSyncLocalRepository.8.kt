package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Rebuilds the single sync status row from current table counts. nowProvider lets tests fix the
 * clock.
 */
class UserDataSyncLocalRepository(
    private val db: AppDatabase,
    private val nowProvider: () -> Long = { System.currentTimeMillis() }
) {
    suspend fun refreshLocalStatus(
        lastManualSyncAt: Long? = null,
        lastSuccessfulSyncAt: Long? = null,
        serverRevision: Long? = null,
        lastErrorCode: String? = null,
        lastErrorMessage: String? = null
    ): UserSyncLocalSummary = withContext(Dispatchers.IO) {
        val now = nowProvider()
        val routesCount = db.tripRouteArtifactDao().countAll()
        val pendingRoutes = db.tripRouteArtifactDao().countPendingOrFailed()
        val pendingEntities = db.userSyncEntityStateDao().countPendingOrFailed()
        val pendingOps = db.userSyncOperationDao().countPendingOrInProgress()
        val failedOps = db.userSyncOperationDao().countFailed()
        val current = db.userSyncStatusDao().get()
        // An explicit error code or any failed operation marks the sync as failed
        val calculatedStatus = when {
            lastErrorCode != null -> "failed"
            failedOps > 0 -> "failed"
            // Pending is reported only when nothing has failed, so one failed operation outweighs
            // any number of pending ones.
            pendingOps > 0 || pendingRoutes > 0 || pendingEntities > 0 -> "pending"
            else -> "synced"
        }
        // A null argument keeps the stored value, so these fields can be set or kept here but
        // never cleared.
        val effectiveManualSyncAt = lastManualSyncAt ?: current?.lastManualSyncAt
        val effectiveSuccessAt = lastSuccessfulSyncAt ?: current?.lastSuccessfulSyncAt
        val effectiveRevision = serverRevision ?: current?.serverRevision
        val tripsCount = db.tripDao().countSyncableTrips()
        val poisCount = db.poiDao().countEditedPois()
        val myPlacesCount = db.myPlaceDao().countAll()
        val savedPlacesCount = db.savedPublicPlaceDao().countAll()
        val sessionsCount = db.builderSessionDao().countAll()
        val approvedCount = db.tripBasketDao().countBasketItems()
        val pendingSelectionCount = db.tripBasketDao().countSessionItems()
        val compressedBytes = db.tripRouteArtifactDao().sumCompressedRouteBytes()
        val uncompressedBytes = db.tripRouteArtifactDao().sumUncompressedRouteBytes()

        // Error code and message survive only while the status is failed, falling back to the
        // stored values; any other status clears both. The message is cut to 500 characters.
        // lastLocalChangeAt is set to now on every refresh, even when nothing changed.
        val saved = UserSyncStatusEntity(
            status = calculatedStatus,
            lastLocalChangeAt = now,
            lastManualSyncAt = effectiveManualSyncAt,
            lastSuccessfulSyncAt = effectiveSuccessAt,
            serverRevision = effectiveRevision,
            tripsCount = tripsCount,
            poisCount = poisCount,
            myPlacesCount = myPlacesCount,
            savedPlacesCount = savedPlacesCount,
            sessionsCount = sessionsCount,
            approvedCount = approvedCount,
            pendingSelectionCount = pendingSelectionCount,
            routesCount = routesCount,
            pendingOperationsCount = pendingOps,
            failedOperationsCount = failedOps,
            compressedRouteBytes = compressedBytes,
            uncompressedRouteBytes = uncompressedBytes,
            lastErrorCode = if (calculatedStatus == "failed") lastErrorCode ?: current?.lastErrorCode else null,
            lastErrorMessage = if (calculatedStatus == "failed") lastErrorMessage?.take(500) ?: current?.lastErrorMessage else null
        )

        // The row is stored before the summary is built from it.
        db.userSyncStatusDao().upsert(saved)
        val storage = calculateStorageSummary(routesCount, saved.compressedRouteBytes)
        UserSyncLocalSummary(saved, pendingRoutes, pendingEntities, storage)
    }
}
