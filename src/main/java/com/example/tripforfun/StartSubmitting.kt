package com.example.tripforfun

/**
 * Clears any earlier error and message so stale text never shows while loading.
 */
private fun AuthUiState.startSubmitting(): AuthUiState =
    copy(isLoading = true, error = null, message = null)
