/*
 * Module-internal labels that name each step of a publish sync, used to tag which step failed.
 */
package com.example.tripforfun

internal enum class PublishSyncPhase {
    AssignRemotePoiIds,
    RequireAuthUser,
    UploadTripPhotos,
    RecalculateStatistics,
    BuildPublishRequest,
    ResolveServerDataSource,
    PostPublishRequest,
    PersistSyncedTrip
}
