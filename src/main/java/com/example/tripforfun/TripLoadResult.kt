/*
 * Holds a loaded trip and converts its working and raw track points and POIs into GeoPoint and
 * PoiPoint lists for the editor.
 */
package com.example.tripforfun

class TripLoadResult(
    val trip: Trip,
    workPoints: List<TrackPoint>,
    workPois: List<POI>,
    rawPoints: List<TrackPoint>,
    rawPois: List<POI>
) {
    val workGeo: List<GeoPoint> = workPoints.map { GeoPoint(it.lat, it.lon, it.timestamp) }
    /**
     * Arguments are positional, so their order must match PoiPoint's constructor; remote ids come
     * from stableTripPoiRemoteId.
     */
    val workPoi = workPois.map { poi ->
        PoiPoint(
            poi.lat,
            poi.lon,
            poi.type,
            poi.note,
            poi.timestamp,
            poi.orderIndex,
            poi.triggerRadiusMeters,
            poi.photoUri,
            poi.stableTripPoiRemoteId(),
            poi.title,
            poi.altitudeMeters,
        )
    }
    /**
     * Raw points and POIs get the same mapping as the working ones but are kept as separate lists.
     */
    val rawGeo: List<GeoPoint> = rawPoints.map { GeoPoint(it.lat, it.lon, it.timestamp) }
    val rawPoi = rawPois.map { poi ->
        PoiPoint(
            poi.lat,
            poi.lon,
            poi.type,
            poi.note,
            poi.timestamp,
            poi.orderIndex,
            poi.triggerRadiusMeters,
            poi.photoUri,
            poi.stableTripPoiRemoteId(),
            poi.title,
            poi.altitudeMeters,
        )
    }

}
