package com.example.tripforfun

import java.io.File

// Storage summary calculation: counts route artifacts, sync entity states and saved plans,
// sums local media bytes and the route and media bytes already synced.
// Declared elsewhere in this class:
//   private suspend fun collectCurrentMediaAssets(): List<UserSyncLocalMediaAsset>
class UserDataSyncLocalRepository(
    private val db: AppDatabase,
    private val mediaRootProvider: (() -> File)?
) {

    private suspend fun calculateStorageSummary(
        routeArtifactCount: Int,
        compressedRouteBytes: Long
    ): UserSyncLocalStorageSummary {
        val entityStateCount = db.userSyncEntityStateDao().countAll()
        // Without a media root there are no local media assets to look at
        val mediaAssets = if (mediaRootProvider == null) {
            emptyList()
        } else {
            collectCurrentMediaAssets()
        }
        // The state query runs only when media assets exist, and the map is keyed by entityId so
        // it can be looked up by mediaId.
        val mediaStatesById = if (mediaAssets.isNotEmpty()) {
            db.userSyncEntityStateDao().getByEntityType(syncEntityTypeValue(UserSyncEntityType.MEDIA_ASSET))
                .associateBy { it.entityId }
        } else {
            emptyMap()
        }
        val mediaLocalBytes = mediaAssets.sumOf { it.byteSize }
        val syncedMediaBytes = mediaAssets.sumOf { media ->
            val state = mediaStatesById[media.mediaId]
            // A media asset counts toward cloud bytes only when its state is exactly "synced"; an
            // asset with no state row adds 0.
            if (state?.syncState == "synced") media.byteSize else 0L
        }
        val pendingCountApprox = (routeArtifactCount + entityStateCount)
        val syncedCountApprox = db.tripRouteArtifactDao().countSynced() + db.userSyncEntityStateDao().countSynced()
        val syncedBytesApprox = (compressedRouteBytes + mediaLocalBytes)
        val syncedRouteBytes = db.tripRouteArtifactDao().sumSyncedCompressedRouteBytes()
        // Cloud bytes add synced route bytes to synced media bytes, e.g. 3000 + 500 = 3500.
        return UserSyncLocalStorageSummary(
            pendingCountApprox = pendingCountApprox,
            syncedCountApprox = syncedCountApprox,
            syncedBytesApprox = syncedBytesApprox,
            cloudBytesApprox = syncedRouteBytes + syncedMediaBytes,
            mediaLocalBytes = mediaLocalBytes,
            plannedRoutesCount = db.builderSessionDao().countSavedPlans()
        )
    }

}
