/*
 * Serializable API error payload: a code and message, a retryable flag that defaults to false, and
 * optional details.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class TripForFunApiErrorDto(
    val code: String,
    val message: String,
    val retryable: Boolean = false,
    val details: TripForFunApiErrorDetailsDto? = null,
)
