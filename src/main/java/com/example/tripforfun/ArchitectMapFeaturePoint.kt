/*
 * Internal pairing of a GeoPoint with the string id of an item.
 */
package com.example.tripforfun

internal data class ArchitectMapFeaturePoint(
    val point: GeoPoint,
    val itemId: String
)
