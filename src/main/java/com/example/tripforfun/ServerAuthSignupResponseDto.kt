/*
 * Serializable reply type returned by both signup calls, carrying only an email field.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class ServerAuthSignupResponseDto(
    val email: String,
)
