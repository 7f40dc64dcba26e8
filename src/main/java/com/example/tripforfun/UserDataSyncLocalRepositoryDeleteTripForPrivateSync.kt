package com.example.tripforfun

private suspend fun UserDataSyncLocalRepository.deleteTripForPrivateSync(tripId: String, deletedAt: Long) {
    enqueueTripDeleteInternal(tripId, deletedAt)
    enqueueRouteArtifactDeleteInternal(tripId, deletedAt)
    // Trip POI edge ids start with "tripId:"; the colon keeps trip 12 from matching trip 123.
    db.userSyncEntityStateDao()
        .getByEntityTypeAndEntityIdPrefix(syncEntityTypeValue(UserSyncEntityType.TRIP_POI), "$tripId:")
        .forEach { edge -> enqueueTripPoiDeleteInternal(edge.entityId, deletedAt) }
    db.tripDao().deleteTrip(tripId)
}
