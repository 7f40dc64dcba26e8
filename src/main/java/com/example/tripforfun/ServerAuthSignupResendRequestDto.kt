/*
 * Serializable body for resendSignupCode, which identifies the signup by email alone.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class ServerAuthSignupResendRequestDto(
    val email: String,
)
