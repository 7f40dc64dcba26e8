/*
 * Ends a verification send with success: loading stops, an inline success message shows, and no
 * dialog.
 */
package com.example.tripforfun

internal fun verificationSentState(state: AuthUiState): AuthUiState =
    state.copy(
        isLoading = false,
        inlineMessage = AuthMessage.ResendCodeSuccess,
        dialog = null
    )
