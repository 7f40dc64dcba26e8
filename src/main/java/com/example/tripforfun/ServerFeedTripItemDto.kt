/*
 * Holds one trip entry from a server feed for kotlinx.serialization, with its route preview,
 * location, metrics, tags, social and ranking data.
 */
package com.example.tripforfun

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * tripId, title and center have no defaults, so decoding fails if any of them is absent; other
 * missing keys take their defaults, and tripType is read from the trip_type key.
 */
@Serializable
data class ServerFeedTripItemDto(
    val tripId: String,
    val ownerUserId: String? = null,
    val title: String,
    val subtitle: String? = null,
    val username: String? = null,
    val author: RemoteAuthor? = null,
    val coverPhotoUri: String? = null,
    val routeHash: String = "",
    @SerialName("trip_type") val tripType: String = "BY_CAR",
    val previewPolyline6: String = "",
    val previewPointCount: Int = 0,
    val center: GeoPoint,
    val distanceMeters: Double? = null,
    val durationSeconds: Int? = null,
    val scenicScore: Double? = null,
    val tags: List<String> = emptyList(),
    val social: FeedSocialDto = FeedSocialDto(),
    val ranking: ServerFeedRankingDto? = null,
    val publishedAt: String? = null,
    val createdAt: String? = null,
)
