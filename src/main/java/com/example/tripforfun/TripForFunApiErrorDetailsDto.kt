/*
 * Serializable error details: a string-to-string field map and an optional reason.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class TripForFunApiErrorDetailsDto(
    val fields: Map<String, String> = emptyMap(),
    val reason: String? = null,
)
