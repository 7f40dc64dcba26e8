/*
 * Polls the database for one trip's effective track points and POIs, converts them into map points
 * and writes them into the live-map state. Each pass reads on the IO dispatcher, builds a
 * LiveTripSnapshot, then replaces trackPoints, pois and poiIdsByIndex in one state update, so the
 * three lists always come from the same read. The loop stops when the calling scope is cancelled
 * or a database call throws.
 */
package com.example.tripforfun

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.PipelineContext

// Reloads the trip's track and POIs from the database every 2.5 s while the scope is active.
internal suspend fun CoroutineScope.restartTripPollingLoop(
    context: PipelineContext<TripLiveMapUiState, TripLiveMapIntent, TripLiveMapAction>,
    container: TripLiveMapContainer,
    currentTripId: String,
) {
    // isActive is checked once per pass; a cancellation during the delay instead ends the loop
    // through the CancellationException thrown by delay.
    while (isActive) {
        val snapshot = withContext(Dispatchers.IO) {
            val effectiveTrack = container.db.getEffectiveTrackPointsForTrip(currentTripId)
            val effectivePois = container.db.getEffectivePoisForTrip(currentTripId)
            // poiIdsByIndex is mapped from the same effectivePois list as pois, so index i in both
            // lists refers to the same POI.
            TripLiveMapContainer.LiveTripSnapshot(
                trackPoints = effectiveTrack.map {
                    GeoPoint(lat = it.lat, lon = it.lon, timestamp = it.timestamp)
                },
                pois = effectivePois.map {
                    PoiPoint(
                        lat = it.lat,
                        lon = it.lon,
                        type = it.type,
                        note = it.note,
                        timestamp = it.timestamp,
                        orderIndex = it.orderIndex,
                        photoUri = it.photoUri,
                        title = it.title,
                        altitudeMeters = it.altitudeMeters,
                    )
                },
                poiIdsByIndex = effectivePois.map { it.poiId },
            )
        }
        // Clearing errorMessage on every successful poll drops any earlier error message.
        context.updateState {
            copy(
                trackPoints = snapshot.trackPoints,
                pois = snapshot.pois,
                poiIdsByIndex = snapshot.poiIdsByIndex,
                errorMessage = null,
            )
        }
        // The pause comes after the update, so the first snapshot is applied as soon as the loop
        // starts.
        delay(2500L)
    }
}
