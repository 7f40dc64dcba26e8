/*
 * Marks a reset send as in progress: loading turns on, and any inline message and dialog are
 * cleared.
 */
package com.example.tripforfun

internal fun passwordResetSendingState(state: AuthUiState): AuthUiState =
    state.copy(
        isLoading = true,
        inlineMessage = null,
        dialog = null
    )
