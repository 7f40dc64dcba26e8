/*
 * Holds one trip's summary as a kotlinx.serialization record whose snake_case JSON keys map to
 * camelCase properties through @SerialName, with nested author, POI, track and social data.
 */
package com.example.tripforfun

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RemoteTripSummary(
    val id: String,
    val title: String,
    @SerialName("user_id")
    val userId: String? = null,
    @SerialName("start_time")
    val startTime: Long,
    @SerialName("trip_type")
    val tripType: String = "BY_CAR",
    @SerialName("distance_meters")
    val distanceMeters: Double = 0.0,
    @SerialName("duration_millis")
    val durationMillis: Long = 0L,
    @SerialName("avg_speed_kmh")
    val avgSpeedKmh: Double = 0.0,
    val username: String? = null,
    val author: RemoteAuthor? = null,
    @SerialName("preview_image_url")
    val previewImageUrl: String? = null,
    @SerialName("preview_pois")
    val previewPois: List<RemotePoi> = emptyList(),
    @SerialName("poi_count")
    val poiCount: Int = 0,
    @SerialName("track_preview")
    val trackPreview: List<RemoteTrackPoint> = emptyList(),
    @SerialName("track_preview_geometry")
    val trackPreviewGeometry: RouteShape2DDto? = null,
    @SerialName("created_at")
    val createdAt: String? = null,
    @SerialName("like_count")
    val likeCount: Int = 0,
    @SerialName("liked_by_current_user")
    val likedByCurrentUser: Boolean = false,

    val social: FeedSocialDto = FeedSocialDto(),
    val feedRanking: RemoteFeedRanking? = null,
)
