package com.example.tripforfun

/**
 * Leaves inlineMessage untouched, unlike the completion and failure paths.
 */
internal fun AuthUiState.beginPasswordReset() = copy(
    isLoading = true,
    dialog = null
)
