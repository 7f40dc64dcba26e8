/*
 * Picks which stored track points and POIs a trip uses, preferring edited rows over original ones
 * and treating an empty list as absent.
 */
package com.example.tripforfun

suspend fun AppDatabase.getEffectiveTrackPointsForTrip(tripId: String): List<TrackPoint> {
    val edited = trackPointDao().getEditedPointsForTrip(tripId)
    if (edited.isNotEmpty()) {
        return edited
    }

    val original = trackPointDao().getOriginalPointsForTrip(tripId)
    if (original.isNotEmpty()) {
        return original
    }

    // Reached only when both lists are empty; materialization may store points, so both queries
    // run again with edited still preferred.
    materializeRouteArtifactTrackPointsIfAvailable(
        tripId = tripId
    )

    val editedAfterMaterialization = trackPointDao().getEditedPointsForTrip(tripId)
    if (editedAfterMaterialization.isNotEmpty()) {
        return editedAfterMaterialization
    }

    return trackPointDao().getOriginalPointsForTrip(tripId)
}

suspend fun AppDatabase.getEffectivePoisForTrip(tripId: String): List<POI> {
    val editedPois = poiDao().getEditedPOIsForTrip(tripId)
    val originalPois = poiDao().getOriginalPOIsForTrip(tripId)
    return chooseEffectivePois(
        editedPois = editedPois,
        originalPois = originalPois
    )
}

/**
 * Reverses the usual priority: original points win, else the edited-first lookup runs, which may
 * trigger materialization.
 */
suspend fun AppDatabase.getOriginalOrEffectiveTrackPointsForTrip(tripId: String): List<TrackPoint> {
    val original = trackPointDao().getOriginalPointsForTrip(tripId)
    if (original.isNotEmpty()) {
        return original
    }

    return getEffectiveTrackPointsForTrip(tripId)
}

suspend fun AppDatabase.getOriginalOrEffectivePoisForTrip(tripId: String): List<POI> {
    val original = poiDao().getOriginalPOIsForTrip(tripId)
    // Original POIs are sorted here because only the fallback path sorts them.
    return (original.ifEmpty {
        getEffectivePoisForTrip(tripId)
    }).sortedWith(compareBy<POI> { it.orderIndex }.thenBy { it.timestamp })
}

/**
 * An empty edited list falls back to originals; either result is sorted by orderIndex, ties broken
 * by timestamp.
 */
internal fun chooseEffectivePois(
    editedPois: List<POI>,
    originalPois: List<POI>
): List<POI> {
    return (editedPois.ifEmpty { originalPois })
        .sortedWith(compareBy<POI> { it.orderIndex }.thenBy { it.timestamp })
}
