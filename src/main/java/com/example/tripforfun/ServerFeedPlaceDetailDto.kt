/*
 * Describes one feed place in full, as decoded from the server with kotlinx.serialization,
 * including nested social, location, media, contribution and author data.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the payload decode to empty strings, zero
 * counts, empty lists, null or a default FeedSocialDto instead of failing.
 */
@Serializable
data class ServerFeedPlaceDetailDto(
    val placeId: String = "",
    val title: String = "",
    val description: String? = null,
    val category: String? = null,
    val type: String? = null,
    val location: GeoPoint? = null,
    val coverPhotoUri: String? = null,
    val photoCount: Int = 0,
    val contributionCount: Int = 0,
    val uniqueContributorCount: Int = 0,
    val score: Double? = null,
    val badges: List<String> = emptyList(),
    val social: FeedSocialDto = FeedSocialDto(),
    val osmMatch: ServerPlaceOsmMatchDto? = null,
    val galleryPreview: List<ServerPlaceMediaDto> = emptyList(),
    val gallery: List<ServerPlaceMediaDto> = emptyList(),
    val contributions: List<ServerPlaceContributionDto> = emptyList(),
    val author: RemoteAuthor? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null
)
