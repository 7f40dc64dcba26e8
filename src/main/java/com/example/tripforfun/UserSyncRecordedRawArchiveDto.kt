/*
 * Serializable archive of a recorded route's raw samples; because ver, source and coord have
 * defaults, kotlinx.serialization can decode payloads that omit those keys.
 */
package com.example.tripforfun

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserSyncRecordedRawArchiveDto(
    val ver: Int = 1,
    val source: String = "recorded",
    @SerialName("start_time_ms") val startTimeMs: Long,
    @SerialName("point_count") val pointCount: Int,
    @SerialName("coord") val coordinatePrecision: String = "e7",
    val samples: List<UserSyncRouteSampleDto>
)
