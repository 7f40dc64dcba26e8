package com.example.tripforfun

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One published trip with its full route and POIs: the `data` of GET /v1/feed/trips/{tripId}.
 * Keys follow ServerPublishTripRequestDto for the trip itself and RemoteTripSummary for the author
 * and social fields; only title and start_time must be present.
 */
@Serializable
data class RemoteTrip(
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
    val pois: List<RemotePoi> = emptyList(),
    @SerialName("is_public") val isPublic: Boolean = true,
    @SerialName("distance_meters") val distanceMeters: Double = 0.0,
    @SerialName("duration_millis") val durationMillis: Long = 0L,
    @SerialName("avg_speed_kmh") val avgSpeedKmh: Double = 0.0,
    val username: String? = null,
    val coverPhotoUri: String? = null,
    val author: RemoteAuthor? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("like_count") val likeCount: Int = 0,
    @SerialName("liked_by_current_user") val likedByCurrentUser: Boolean = false,
    val social: FeedSocialDto = FeedSocialDto(),
)
