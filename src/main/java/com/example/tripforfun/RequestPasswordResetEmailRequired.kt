/*
 * Shows the enter-email error dialog and leaves all other state unchanged.
 */
package com.example.tripforfun

internal fun requestPasswordResetEmailRequired(state: AuthUiState): AuthUiState {
    return state.copy(dialog = authError(AuthMessage.EnterEmail))
}
