/*
 * Pairs the stored sync status with pending route-artifact and entity-state counts plus storage
 * totals.
 */
package com.example.tripforfun

data class UserSyncLocalSummary(
    val status: UserSyncStatusEntity,
    val pendingRouteArtifacts: Int,
    val pendingEntityStates: Int = 0,
    val storage: UserSyncLocalStorageSummary = UserSyncLocalStorageSummary(),
) {
    /**
     * True only when all four counters are zero, whatever the storage totals.
     */
    val isUpToDate: Boolean
        get() = status.pendingOperationCount == 0 &&
            status.failedOperationCount == 0 &&
            pendingRouteArtifacts == 0 &&
            pendingEntityStates == 0
}
