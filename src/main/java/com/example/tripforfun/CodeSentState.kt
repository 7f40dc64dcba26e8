package com.example.tripforfun

/**
 * Blanks the password and keeps the email as both the entry and the code target.
 */
private fun AuthUiState.codeSentState(email: String): AuthUiState =
    copy(
        email = email,
        password = "",
        message = AuthMessage.VerificationCodeSent,
        codeSent = false,
        codeEmail = email,
        isLoading = false,
        error = null,
    )
