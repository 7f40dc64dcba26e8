/*
 * Serializable longitude/latitude bounding box that can be written as one query-string value.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class ServerDiscoveryBoundingBoxDto(
    val minLon: Double,
    val minLat: Double,
    val maxLon: Double,
    val maxLat: Double,
) {
    /**
     * Order is min longitude, min latitude, max longitude, max latitude, e.g. "1.0,2.0,3.0,4.0".
     */
    fun toQueryValue(): String = "$minLon,$minLat,$maxLon,$maxLat"
}
