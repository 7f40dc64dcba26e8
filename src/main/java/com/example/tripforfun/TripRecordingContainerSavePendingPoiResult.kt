/*
 * Saves a pending point of interest as a place and, when a trip id is given, first records it in
 * that trip. Everything runs inside runCatching, so an exception from the database or the
 * repository becomes a failed Result instead of propagating. For a trip, two POI rows sharing one
 * remote id and one order index are inserted, and that id is passed to saveDraftPlace as the
 * source POI. The same timestamp is used for both rows and for the place's creation time.
 */
package com.example.tripforfun

internal suspend fun TripRecordingContainer.savePendingPoiResult(
    draftToSave: PoiEditorDraft,
    tripId: String?,
    location: PendingPoiLocation,
): Result<Unit> {
    return runCatching {
            val now = System.currentTimeMillis()
            val altitude = location.altitudeMeters
            // A title that is blank after trimming is stored as null.
            val rawLabel = draftToSave.title.trim().ifBlank { null }
            val remotePoiId =
                tripId?.let { tid ->
                    val ts = now
                    val originals = db.poiDao().getOriginalPOIsForTrip(tid)
                    val editeds = db.poiDao().getEditedPOIsForTrip(tid)
                    // The order index continues after the highest one in either the original or
                    // the edited rows. With no rows, both fall back to -1, so the first POI gets
                    // 0; a maximum of 4 gives 5.
                    val maxOrder =
                        maxOf(
                            originals.maxOfOrNull { it.orderIndex } ?: -1,
                            editeds.maxOfOrNull { it.orderIndex } ?: -1,
                        )
                    val orderIndex = maxOrder + 1
                    val poiRemoteId =
                        stableTripPoiRemoteId(
                            tripId = tid,
                            lat = location.lat,
                            lon = location.lon,
                            timestamp = ts,
                            orderIndex = orderIndex,
                        )
                    // The two rows differ only in isOriginal.
                    db.poiDao().insertAll(
                        listOf(
                            POI(
                                tripId = tid,
                                lat = location.lat,
                                lon = location.lon,
                                type = draftToSave.type,
                                note = draftToSave.note,
                                photoUri = draftToSave.photoUri,
                                timestamp = ts,
                                orderIndex = orderIndex,
                                isOriginal = true,
                                remoteId = poiRemoteId,
                                title = rawLabel,
                                altitudeMeters = altitude,
                            ),
                            POI(
                                tripId = tid,
                                lat = location.lat,
                                lon = location.lon,
                                type = draftToSave.type,
                                note = draftToSave.note,
                                photoUri = draftToSave.photoUri,
                                timestamp = ts,
                                orderIndex = orderIndex,
                                isOriginal = false,
                                remoteId = poiRemoteId,
                                title = rawLabel,
                                altitudeMeters = altitude,
                            ),
                        ),
                    )
                    poiRemoteId
                }
            val row =
                myPlacesRepository.saveDraftPlace(
                    draft = draftToSave,
                    location = location,
                    sourceTripId = tripId,
                    sourcePoiId = remotePoiId,
                    createdAt = now,
                )
            // A place saved without a source trip makes Places the preferred My Trips tab.
            if (row.sourceTripId == null) {
                writeMyTripsPreferredTab(appContext, MyTripsContentTab.PLACES)
            }
            // Yields Unit so that success carries no value.
            Unit
        }
}
