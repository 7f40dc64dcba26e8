/*
 * Serializable body for requestSignupCode, holding email, password and an optional displayName.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class ServerAuthSignupRequestDto(
    val email: String,
    val password: String,
    val displayName: String = "",
)
