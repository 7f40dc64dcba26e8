/*
 * Immutable point of interest: an id, two display strings and a GeoPoint.
 */
package com.example.tripforfun

data class CarMapPoi(
    val id: String,
    val title: String,
    val subtitle: String,
    val point: GeoPoint
)
