/*
 * Immutable destination record holding identifiers, names, a place type and a geographic point.
 */
package com.example.tripforfun

data class TripArchitectDestinationPlace(
    val id: String,
    val name: String,
    val displayName: String,
    val placeType: String,
    val point: GeoPoint,
)
