/*
 * Serializable search request where only query is required; limit defaults to 8 and locale to
 * "lt".
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class DestinationSearchRequestDto(
    val clientRequestId: String? = null,
    val query: String,
    val limit: Int = 8,
    val locale: String = "lt",
)
