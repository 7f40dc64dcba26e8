/*
 * Serializable OSM match record; every field defaults to null, so missing JSON keys still decode.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class ServerPlaceOsmMatchDto(
    val label: String? = null,
    val name: String? = null,
    val osmType: String? = null,
    val osmId: Long? = null,
    val distanceMeters: Double? = null,
)
