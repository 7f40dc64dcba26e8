/*
 * Serializable bounding box given by two longitude/latitude corners.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class ServerFeedBoundingBoxDto(
    val minLon: Double,
    val minLat: Double,
    val maxLon: Double,
    val maxLat: Double,
) {
    /**
     * Joins the values with commas and no spaces, longitude before latitude, min corner first.
     */
    fun toQueryValue(): String = "$minLon,$minLat,$maxLon,$maxLat"
}
