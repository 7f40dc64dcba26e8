package com.example.tripforfun

class UserDataSyncLocalRepository(
    private val db: AppDatabase
) {
    // Restores missing route point data from the server when it is safe to do so,
    // checking local state before and after pulling remote changes.
    private suspend fun repairMissingRouteMaterializationsFromServerIfSafe(
        dataSource: UserSyncRemoteDataSource
    ): UserSyncPullApplyResult? {
        repairMissingRouteMaterializationsFromLocalArtifacts()
        val missingTripIds = db.tripDao().getRouteBackedTripIdsMissingEffectivePoints(50)
        if (missingTripIds.isEmpty()) {
            return null
        }
        // A remote pull runs only when no sync operation is queued, running or failed.
        if (db.userSyncOperationDao().countPendingOrInProgress() > 0) {
            return null
        }
        if (db.userSyncOperationDao().countFailed() > 0) {
            return null
        }
        // Revision 0 requests every change rather than an incremental pull, so rows already past
        // the last revision can be restored.
        val pullResult = pullAndApplyRemoteChanges(
            dataSource = dataSource,
            sinceRevision = 0L
        )
        if (pullResult.hasFailure) {
            return pullResult
        }
        // Pulled data may supply the artifacts, so local repair runs again.
        repairMissingRouteMaterializationsFromLocalArtifacts()
        val stillMissing = db.tripDao().getRouteBackedTripIdsMissingEffectivePoints(50)
        if (stillMissing.isEmpty()) {
            return pullResult
        }
        val code = "USER_SYNC_ROUTE_MATERIALIZATION_INCOMPLETE"
        val message = "Private sync could not restore route points for ${stillMissing.size} route-backed trip(s)."
        recordLocalStatusFailure(
            code = code,
            message = message
        )
        // A successful pull is still reported as failed when points remain missing.
        return pullResult.copy(
            failed = true,
            code = code,
            message = message
        )
    }
}
