package com.example.tripforfun

/**
 * Ends the pending verification and clears all messages; the email and resend counters stay.
 */
internal fun AuthUiState.verifyEmailCode() = copy(
    pendingVerificationEmail = null,
    isLoading = false,
    inlineMessage = null,
    dialog = null
)
