/*
 * Wraps a page of OSMPOIDto results; fields missing from the input take their defaults.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class POIDiscoveryPageDto(
    val items: List<OSMPOIDto> = emptyList(),
    val cacheHit: Boolean = false,
    val source: String = "",
    val dataRevision: String = "",
)
