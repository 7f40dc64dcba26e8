/*
 * Serializable request for a page of feed places, with optional search, category and bounding-box
 * filters.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so the no-argument constructor is valid, giving limit 50 and no
 * categories.
 */
@Serializable data class ServerFeedPlacesRequestDto(
    val clientRequestId: String? = null,
    val limit: Int = 50,
    val cursor: String? = null,
    val searchQuery: String? = null,
    val categories: List<String> = emptyList(),
    val bbox: ServerFeedBoundingBoxDto? = null
)
