package com.example.tripforfun

/**
 * Keeps the email as both the entry and the code target.
 */
internal fun AuthUiState.codeSentState(email: String): AuthUiState =
    copy(
        email = email,
        inlineMessage = AuthMessage.VerificationCodeSent,
        pendingVerificationEmail = email,
        isLoading = false,
        dialog = null,
    )
