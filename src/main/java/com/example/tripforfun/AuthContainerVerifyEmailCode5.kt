package com.example.tripforfun

/**
 * Clears the carry token and all messages; the email and resend counters stay.
 */
internal fun AuthUiState.verifyEmailCode() = copy(
    verificationCarryToken = null,
    isAuthenticating = false,
    authNotice = null,
    authErrorMessage = null
)
