/*
 * Stops loading and shows a resend-failure error dialog, clearing inline text.
 */
package com.example.tripforfun

internal fun verificationFailedState(state: AuthUiState): AuthUiState =
    state.copy(
        isLoading = false,
        inlineMessage = null,
        dialog = authError(AuthMessage.ResendCodeFailed)
    )
