/*
 * Carries one route sample as integer fields, each mapped to a fixed snake_case serial name.
 */
package com.example.tripforfun

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the coordinates and time delta are required; other fields default to null or 0 when their
 * keys are absent.
 */
@Serializable
data class UserSyncRouteSampleDto(
    @SerialName("lat_e7") val latE7: Int,
    @SerialName("lon_e7") val lonE7: Int,
    @SerialName("dt_ms") val deltaTimeMs: Long,
    @SerialName("alt_cm") val altitudeCm: Int? = null,
    @SerialName("acc_cm") val accuracyCm: Int? = null,
    @SerialName("speed_cmps") val speedCmps: Int? = null,
    @SerialName("bearing_e2") val bearingDegE2: Int? = null,
    @SerialName("flags") val flags: Int = 0,
)
