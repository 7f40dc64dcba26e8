/*
 * Marks a verification send in progress, clearing the inline message and dialog.
 */
package com.example.tripforfun

internal fun verificationSendingState(state: AuthUiState): AuthUiState =
    state.copy(
        isLoading = true,
        inlineMessage = null,
        dialog = null
    )
