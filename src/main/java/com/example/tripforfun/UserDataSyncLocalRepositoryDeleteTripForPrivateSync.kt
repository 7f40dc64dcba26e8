/*
 * Deletes a trip locally after queueing sync deletes for the trip, its route artifact and its
 * trip-POI edges.
 */
package com.example.tripforfun

internal suspend fun UserDataSyncLocalRepository.deleteTripForPrivateSyncTransaction(tripId: String, deletedAt: Long) {
    enqueueTripDeleteInternal(tripId, deletedAt)
    enqueueRouteArtifactDeleteInternal(tripId, deletedAt)
    // The colon in the prefix keeps trip "t1" from matching edges like "t10:p9".
    db.userSyncEntityStateDao()
        .getByEntityTypeAndEntityIdPrefix(UserSyncEntityType.TRIP_POI.syncEntityTypeValue(), "$tripId:")
        .forEach { edge -> enqueueTripPoiDeleteInternal(edge.entityId, deletedAt) }
    db.tripDao().deleteTrip(tripId)
}
