/*
 * Bundles a trip's metadata, recorded track points and points of interest into one serializable
 * object, so they travel together as a single payload under the p_-prefixed keys.
 */
package com.example.tripforfun

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * endTime and username default to null, so they are left out when null unless the Json instance
 * enables encodeDefaults, while parentTripId has no default and must always be passed.
 */
@Serializable
data class PublishTripWithPoisParams(
    @SerialName("p_trip_id") val tripId: String,
    @SerialName("p_title") val title: String,
    @SerialName("p_start_time") val startTime: Long,
    @SerialName("p_end_time") val endTime: Long? = null,
    @SerialName("p_status") val status: String,
    @SerialName("p_display_mode") val displayMode: String,
    @SerialName("p_trip_type") val tripType: String,
    @SerialName("p_track_data") val trackData: List<RemoteTrackPoint>,
    @SerialName("p_pois") val pois: List<RemotePoi>,
    @SerialName("p_is_public") val isPublic: Boolean,
    @SerialName("p_distance_meters") val distanceMeters: Double,
    @SerialName("p_duration_millis") val durationMillis: Long,
    @SerialName("p_avg_speed_kmh") val avgSpeedKmh: Double,
    @SerialName("p_username") val username: String? = null,
    @SerialName("p_parent_trip_id") val parentTripId: String?
)
