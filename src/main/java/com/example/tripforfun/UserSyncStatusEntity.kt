/*
 * Holds one snapshot of sync state: timestamps, server revision, counts of trips, places, builder
 * items and queued or failed operations, route byte sizes, and the last error.
 */
package com.example.tripforfun

/**
 * Every instance built without a statusId gets the same fixed id; only the manual and successful
 * sync times, the revision and the error fields may be null.
 */
data class UserSyncStatusEntity(
    val statusId: String = "user-sync-status",
    val status: String,
    val lastLocalScanAt: Long,
    val lastManualSyncAt: Long?,
    val lastSuccessfulSyncAt: Long?,
    val serverRevision: Long?,
    val syncableTripCount: Int,
    val syncablePoiCount: Int,
    val myPlaceCount: Int,
    val savedPublicPlaceCount: Int,
    val builderSessionCount: Int,
    val builderBasketItemCount: Int,
    val builderSessionItemCount: Int,
    val routeArtifactCount: Int,
    val pendingOperationCount: Int,
    val failedOperationCount: Int,
    val compressedRouteBytes: Long,
    val uncompressedRouteBytes: Long,
    val lastErrorCode: String?,
    val lastErrorMessage: String?
)
