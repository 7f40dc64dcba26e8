/*
 * Clears the pending reset email, resend count and timers, stops loading, and replaces any dialog
 * with an inline password-changed message.
 */
package com.example.tripforfun

internal fun AuthUiState.afterPasswordResetCompleted() = copy(
    pendingPasswordResetEmail = null,
    passwordResetCodeSentCount = 0,
    passwordResetCooldownUntilMillis = 0L,
    passwordResetResendAvailableAtMillis = 0L,
    isLoading = false,
    inlineMessage = AuthMessage.PasswordChangedLogin,
    dialog = null
)
