/*
 * Defines the JSON form of a route snapshot for user sync, mapping each camelCase property to a
 * snake_case key.
 */
package com.example.tripforfun

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * ver defaults to 1 and routeActivity to null, so either may be missing when decoding; every other
 * field must be present.
 */
@Serializable
data class UserSyncEffectiveRouteSnapshotDto(
    val ver: Int = 1,
    val source: String,
    @SerialName("start_time_ms") val startTimeMs: Long,
    @SerialName("end_time_ms") val endTimeMs: Long,
    @SerialName("route_geometry") val routeGeometry: RouteGeometryBundleDto,
    @SerialName("route_activity") val routeActivity: RouteActivityDto? = null,
    @SerialName("time_deltas_ms") val timeDeltasMs: List<Long>,
    @SerialName("distance_meters") val distanceMeters: Double,
    @SerialName("duration_millis") val durationMillis: Long
)
