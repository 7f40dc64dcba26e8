/*
 * Serializable page of destination search results; every field has a default, so absent keys still
 * decode.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class DestinationSearchPageDto(
    val items: List<DestinationSearchItemDto> = emptyList(),
    val cacheHit: Boolean = false,
    val source: String = "",
    val dataRevision: String = "",
)
