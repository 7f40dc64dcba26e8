package com.example.tripforfun

/**
 * Resets the resend count and both elapsed-time gates to zero; the carry token stays.
 */
internal fun AuthUiState.afterPasswordResetCompleted() = copy(
    verificationCarryEmail = null,
    verificationResendCount = 0,
    verificationCooldownUntilElapsedMs = 0L,
    nextVerificationAllowedAtElapsedMs = 0L,
    isAuthenticating = false,
    authNotice = AuthMessage.PasswordChangedLogin,
    authErrorMessage = null
)
