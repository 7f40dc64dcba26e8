package com.example.tripforfun

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Defaults let a response that lacks message or matchings still decode.
 */
@Serializable
internal data class OsrmMatchResponse(
    val code: String,
    val message: String? = null,
    val matchings: List<OsrmMatching> = emptyList(),
)

/** Reads OSRM's answers, which carry more fields than the app uses. */
internal val osrmJson = Json { ignoreUnknownKeys = true }
