package com.example.tripforfun

private fun requestPasswordResetLoading(state: AuthUiState): AuthUiState {
    // Clears earlier messages so stale text is hidden during loading.
    return state.copy(isLoading = true, infoMessage = null, dialogText = null)
}
