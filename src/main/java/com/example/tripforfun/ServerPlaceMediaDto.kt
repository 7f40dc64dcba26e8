/*
 * Carries one media item for a place as received from the server, with timestamps kept as unparsed
 * strings.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * Every property is nullable and defaults to null, so payloads that omit any key still decode.
 */
@Serializable
data class ServerPlaceMediaDto(
    val mediaId: String? = null,
    val url: String? = null,
    val mediaType: String? = null,
    val caption: String? = null,
    val author: RemoteAuthor? = null,
    val sourceTrip: ServerPlaceSourceTripDto? = null,
    val sourcePoiId: String? = null,
    val takenAt: String? = null,
    val createdAt: String? = null
)
