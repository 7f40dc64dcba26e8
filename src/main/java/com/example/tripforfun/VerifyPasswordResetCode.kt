/*
 * Only sets an error dialog asking for a six-digit code; everything else stays.
 */
package com.example.tripforfun

internal fun AuthUiState.verifyPasswordResetCode() = copy(
    dialog = authError(AuthMessage.EnterSixDigitCode)
)
