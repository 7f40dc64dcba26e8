/*
 * Carries the paging, sorting and filter parameters of a feed list request as a
 * kotlinx.serialization data class.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a bare instance asks for 20 items with no cursor or filters.
 */
@Serializable
data class ServerFeedListRequestDto(
    val clientRequestId: String? = null,
    val limit: Int = 20,
    val cursor: String? = null,
    val scope: String? = null,
    val sort: String? = null,
    val searchQuery: String? = null,
    val tags: List<String> = emptyList(),
    val minScenicScore: Double? = null,
    val bbox: ServerFeedBoundingBoxDto? = null
)
