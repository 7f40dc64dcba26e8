package com.example.tripforfun

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * An RFC 7807 problem document (application/problem+json) as the server sends it on a non-2xx
 * status. Every key may be absent; details holds "fields" and "reason" like the envelope error.
 */
@Serializable
data class TripForFunProblemDetailsDto(
    val type: String? = null,
    val title: String? = null,
    val status: Int? = null,
    val detail: String? = null,
    val code: String? = null,
    val requestId: String? = null,
    val retryable: Boolean? = null,
    val details: JsonElement? = null,
)
