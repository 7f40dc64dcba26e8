/*
 * Same page shape as ServerFeedPageDto, but its items are place entries instead of trips.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class ServerFeedPlacesPageDto(
    val items: List<ServerFeedPlaceItemDto> = emptyList(),
    val nextCursor: String? = null,
    val cacheHit: Boolean = false,
    val feedVersion: String = ""
)
