/*
 * Describes one serializable destination search result, in which only id and location are
 * required.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * When decoding, missing optional fields take their defaults: empty strings, zero, or an empty
 * map.
 */
@Serializable
data class DestinationSearchItemDto(
    val id: String,
    val osmType: String = "",
    val osmId: Long = 0L,
    val name: String = "",
    val displayName: String = "",
    val placeType: String = "",
    val location: GeoPoint,
    val tags: Map<String, String> = emptyMap(),
)
