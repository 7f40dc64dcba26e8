package com.example.tripforfun

private fun requestPasswordResetEmailRequired(state: AuthUiState): AuthUiState {
    // Only the dialog text changes; fields and loading flag stay.
    return state.copy(dialogText = authError(AuthMessage.EnterEmail))
}
