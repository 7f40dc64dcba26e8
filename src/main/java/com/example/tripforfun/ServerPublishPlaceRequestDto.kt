/*
 * Serializable body for publishing a place: title, type and location must be given, while the
 * other fields fall back to null or an empty list.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class ServerPublishPlaceRequestDto(
    val title: String,
    val description: String? = null,
    val type: String,
    val category: String? = null,
    val location: GeoPoint,
    val imageUrl: String? = null,
    val imageUrls: List<String> = emptyList()
)
