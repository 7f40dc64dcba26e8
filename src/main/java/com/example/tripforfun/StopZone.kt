/*
 * Describes one stop zone as an immutable record: the id, title and center are required, while the
 * parking point, POI ids, texts, links, family flags and visit minutes are optional.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * Decoded input may leave out any property that has a default, and that property then takes its
 * default.
 */
@Serializable
data class StopZone(
    val zoneId: String,
    val title: String,
    val center: GeoPoint,
    val parkingPoint: GeoPoint? = null,
    val poiIds: List<String> = emptyList(),
    val summary: String? = null,
    val description: String? = null,
    val openingHours: String? = null,
    val websiteUrl: String? = null,
    val wikipediaUrl: String? = null,
    val osmUrl: String? = null,
    val familyFlags: Map<String, Boolean> = emptyMap(),
    val suggestedVisitMinutes: Int? = null
)
