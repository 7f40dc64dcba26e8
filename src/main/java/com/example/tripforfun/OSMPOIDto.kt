/*
 * Holds one point of interest with its location, tags and optional distance and detour figures,
 * decoded from serialized data.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * Only id and location lack defaults, so input missing either fails decoding; other absent fields
 * take defaults, such as category "all".
 */
@Serializable
data class OSMPOIDto(
    val id: String,
    val osmType: String = "",
    val osmId: Long = 0,
    val name: String? = null,
    val category: String = "all",
    val type: String = "",
    val location: GeoPoint,
    val distanceMeters: Double? = null,
    val distanceToRouteMeters: Double? = null,
    val detourDistanceMeters: Double? = null,
    val detourMinutes: Int? = null,
    val tags: Map<String, String> = emptyMap(),
    val updatedAt: String? = null
)
