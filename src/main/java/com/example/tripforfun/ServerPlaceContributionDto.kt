/*
 * Describes one place contribution, with its source, author, content and location, as a
 * kotlinx.serialization data class.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * Every property is nullable and defaults to null, so a key missing from the input decodes to null
 * instead of failing.
 */
@Serializable
data class ServerPlaceContributionDto(
    val contributionId: String? = null,
    val sourceType: String? = null,
    val sourceTrip: ServerPlaceSourceTripDto? = null,
    val sourcePoiId: String? = null,
    val author: RemoteAuthor? = null,
    val title: String? = null,
    val description: String? = null,
    val type: String? = null,
    val location: GeoPoint? = null,
    val imageUrl: String? = null,
    val contributedAt: String? = null,
    val createdAt: String? = null
)
