package com.example.tripforfun

// Passes the current state on unchanged as a snapshot.
internal fun verifyPasswordResetCapture(
    state: AuthUiState,
    onSnapshot: (AuthUiState) -> Unit
) {
    // No field is altered, so the callback receives the state exactly as passed.
    onSnapshot(state)
}
