/*
 * Holds one saved public place, with optional links back to its source trip, point and author.
 */
package com.example.tripforfun

/**
 * Data class equality and copy span all fifteen fields, savedAt included.
 */
data class SavedPublicPlaceEntity(
    val placeId: String,
    val sourceTripId: String?,
    val sourcePoiId: String?,
    val title: String,
    val description: String?,
    val authorName: String?,
    val authorUserId: String?,
    val sourceTripTitle: String?,
    val lat: Double,
    val lon: Double,
    val imageUrl: String?,
    val primaryCategory: String,
    val tagsText: String,
    val createdAtMillis: Long,
    val savedAt: Long
)
