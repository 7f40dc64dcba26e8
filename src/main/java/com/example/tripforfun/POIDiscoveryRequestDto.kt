/*
 * Request body for point-of-interest discovery. Any field left unset defaults to a 5,000-meter
 * radius, the single category "all", 200 results and locale "lt".
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class POIDiscoveryRequestDto(
    val clientRequestId: String? = null,
    val center: GeoPoint? = null,
    val radiusMeters: Int = 5_000,
    val bbox: ServerDiscoveryBoundingBoxDto? = null,
    val categories: List<String> = listOf("all"),
    val limit: Int = 200,
    val locale: String = "lt"
)
