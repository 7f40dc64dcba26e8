/*
 * Defines the serializable data for one saved place; latE7, lonE7 and altitudeCm are written under
 * the keys lat_e7, lon_e7 and alt_cm, while the other properties keep their Kotlin names.
 */
package com.example.tripforfun

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, properties with defaults may be missing; placeId, note, type, both coordinates
 * and both timestamps must be present.
 */
@Serializable
data class UserSyncMyPlacePayloadDto(
    val ver: Int = 1,
    val placeId: String,
    val title: String? = null,
    val note: String,
    val type: String,
    @SerialName("lat_e7") val latE7: Int,
    @SerialName("lon_e7") val lonE7: Int,
    @SerialName("alt_cm") val altitudeCm: Int? = null,
    val photoUri: String? = null,
    val sourceTripId: String? = null,
    val sourcePoiId: String? = null,
    val createdAtMs: Long,
    val updatedAtMs: Long,
    val isFavorite: Boolean = false,
    val publishedRefId: String? = null
)
