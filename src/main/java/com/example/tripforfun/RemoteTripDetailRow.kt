package com.example.tripforfun

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One row of the Supabase `trips` table as RemoteTripRepository reads it; its POIs come from a
 * separate query.
 */
@Serializable
data class RemoteTripDetailRow(
    val id: String? = null,
    @SerialName("user_id") val userId: String? = null,
    val title: String,
    @SerialName("start_time") val startTime: Long,
    @SerialName("end_time") val endTime: Long? = null,
    val status: String = "public",
    @SerialName("display_mode") val displayMode: String = "FULL_TRACK",
    @SerialName("trip_type") val tripType: String = "BY_CAR",
    @SerialName("track_data") val trackData: List<RemoteTrackPoint> = emptyList(),
    @SerialName("route_geometry") val routeGeometry: RouteGeometryBundleDto? = null,
    @SerialName("route_activity") val routeActivity: RouteActivityDto? = null,
    @SerialName("is_public") val isPublic: Boolean = true,
    @SerialName("distance_meters") val distanceMeters: Double = 0.0,
    @SerialName("duration_millis") val durationMillis: Long = 0L,
    @SerialName("avg_speed_kmh") val avgSpeedKmh: Double = 0.0,
    val username: String? = null,
    val coverPhotoUri: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
