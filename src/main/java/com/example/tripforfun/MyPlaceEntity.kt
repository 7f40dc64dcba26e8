/*
 * Holds one saved place as plain data: its location, text, timestamps, and optional links to a
 * source trip, point and published entry.
 */
package com.example.tripforfun

data class MyPlaceEntity(
    val placeId: String,
    val title: String?,
    val note: String,
    val type: String,
    val lat: Double,
    val lon: Double,
    val altitudeMeters: Double? = null,
    val photoUri: String? = null,
    val sourceTripId: String? = null,
    val sourcePoiId: String? = null,
    val createdAt: Long,
    val updatedAt: Long,
    val isFavorite: Boolean = false,
    val publishedTripId: String? = null,
)
