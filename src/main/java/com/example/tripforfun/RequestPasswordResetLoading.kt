/*
 * Starts a reset request by showing loading and clearing any inline message or dialog.
 */
package com.example.tripforfun

internal fun requestPasswordResetLoading(state: AuthUiState): AuthUiState {
    return state.copy(isLoading = true, inlineMessage = null, dialog = null)
}
