/*
 * Holds one place entry from a server feed as a serializable data class, pairing place details
 * with photo counts, social data, gallery preview and author.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so missing keys decode as empty strings, zero, empty lists or
 * null. Nested property types must also be serializable, and timestamps stay unparsed strings.
 */
@Serializable
data class ServerFeedPlaceItemDto(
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
    val author: RemoteAuthor? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null
)
