/*
 * Returns a copy whose dialog asks for the full verification code.
 */
package com.example.tripforfun

internal fun AuthUiState.fullCodeError(): AuthUiState =
    copy(dialog = authError(AuthMessage.EnterFullVerificationCode))
