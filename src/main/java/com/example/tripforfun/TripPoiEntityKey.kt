/*
 * Pairs a trip id with a POI remote id as one composite key, compared by value.
 */
package com.example.tripforfun

internal data class TripPoiEntityKey(
    val tripId: String,
    val poiRemoteId: String
)
