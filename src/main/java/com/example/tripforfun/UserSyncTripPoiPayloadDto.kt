/*
 * Holds one trip point of interest as a kotlinx.serialization record, with position, altitude and
 * trigger radius as integers rather than floating-point numbers.
 */
package com.example.tripforfun

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input; four fields are encoded under snake_case
 * keys, and the rest keep their camelCase property names.
 */
@Serializable
data class UserSyncTripPoiPayloadDto(
    val ver: Int = 1,
    val tripId: String,
    val poiId: String,
    val title: String? = null,
    val note: String,
    val type: String,
    @SerialName("lat_e7") val latE7: Int,
    @SerialName("lon_e7") val lonE7: Int,
    @SerialName("alt_cm") val altitudeCm: Int? = null,
    val photoUri: String? = null,
    val timestampMs: Long,
    val orderIndex: Int,
    @SerialName("trigger_radius_cm") val triggerRadiusCm: Int,
    val updatedAtMs: Long
)
