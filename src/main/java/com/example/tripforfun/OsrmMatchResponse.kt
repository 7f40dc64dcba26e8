package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * Defaults let a response that lacks message or matchings still decode.
 */
@Serializable
internal data class OsrmMatchResponse(
    val code: String,
    val message: String? = null,
    val matchings: List<OsrmMatching> = emptyList(),
)
