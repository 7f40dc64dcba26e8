package com.example.tripforfun

class UserDataSyncLocalRepository(
    private val db: AppDatabase,
    private val nowProvider: () -> Long = { System.currentTimeMillis() }
) {
    // Marks the status as failed without clearing earlier success data.
    private suspend fun recordLocalStatusFailure(code: String, message: String) {
        val now = nowProvider()
        // Read before the upsert so the previous manual-sync time, last successful sync and server
        // revision carry over. On the first failure there is no row, so those fields stay null.
        val existing = db.userSyncStatusDao().get()
        // The counts are recomputed from the tables now, not copied from the old row. The error
        // message is capped at 500 characters.
        db.userSyncStatusDao().upsert(
            UserSyncStatusEntity(
                status = "failed",
                lastSyncAttemptAt = now,
                lastManualSyncAt = existing?.lastManualSyncAt,
                lastSuccessfulSyncAt = existing?.lastSuccessfulSyncAt,
                serverRevision = existing?.serverRevision,
                pendingTripsCount = db.tripDao().countSyncableTrips(),
                pendingPoiEditsCount = db.poiDao().countEditedPois(),
                pendingMyPlacesCount = db.myPlaceDao().countAll(),
                pendingSavedPublicPlacesCount = db.savedPublicPlaceDao().countAll(),
                builderSessionsCount = db.builderSessionDao().countAll(),
                basketItemsCount = db.tripBasketDao().countBasketItems(),
                sessionItemsCount = db.tripBasketDao().countSessionItems(),
                routeArtifactsCount = db.tripRouteArtifactDao().countAll(),
                pendingOperationsCount = db.userSyncOperationDao().countPendingOrInProgress(),
                failedOperationsCount = db.userSyncOperationDao().countFailed(),
                compressedStorageBytes = db.tripRouteArtifactDao().sumCompressedRouteBytes(),
                uncompressedStorageBytes = db.tripRouteArtifactDao().sumUncompressedRouteBytes(),
                lastErrorCode = code,
                lastErrorMessage = message.take(500)
            )
        )
    }
}
