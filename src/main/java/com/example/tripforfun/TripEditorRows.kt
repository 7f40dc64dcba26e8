package com.example.tripforfun

/** A stored track row as the editor's track point. */
internal fun TrackPoint.toGeoPoint(): GeoPoint = GeoPoint(lat, lon, timestamp)

/** A stored POI row as the editor's POI, keeping its order. */
internal fun POI.toPoiPoint(): PoiPoint =
    PoiPoint(lat, lon, type, note, timestamp, orderIndex, triggerRadiusMeters, photoUri, remoteId, title, altitudeMeters)
