/*
 * Serializable page of trip feed items; any field missing from the JSON decodes to its default.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class ServerFeedPageDto(
    val items: List<ServerFeedTripItemDto> = emptyList(),
    val nextCursor: String? = null,
    val cacheHit: Boolean = false,
    val feedVersion: String = ""
)
