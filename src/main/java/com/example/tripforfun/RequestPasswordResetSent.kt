package com.example.tripforfun

internal fun requestPasswordResetSent(
    state: AuthUiState,
    successMillis: Long,
    email: String
): AuthUiState {
    // Moves to step 1 for this email and clears any cooldown. A success at 1,000 ms allows a
    // resend at 61,000.
    return state.copy(
        email = email,
        isSignUp = false,
        pendingPasswordResetEmail = email,
        // A new code may be requested one minute after a successful send
        passwordResetResendAvailableAtMillis = successMillis + 60_000L,
        passwordResetCooldownUntilMillis = 0L,
        isLoading = false,
        inlineMessage = AuthMessage.PasswordResetCodeSent,
        dialog = null
    )
}
