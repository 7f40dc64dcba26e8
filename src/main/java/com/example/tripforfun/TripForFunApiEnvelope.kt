/*
 * Serializable envelope pairing an optional typed payload with its request id, warnings, partial
 * flag and error.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class TripForFunApiEnvelope<T>(
    val requestId: String,
    val data: T? = null,
    val warnings: List<String> = emptyList(),
    val partial: Boolean = false,
    val error: TripForFunApiErrorDto? = null,
)
