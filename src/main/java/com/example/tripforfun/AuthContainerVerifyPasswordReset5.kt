package com.example.tripforfun

/**
 * Leaves authNotice untouched, unlike the completion and failure paths.
 */
internal fun AuthUiState.beginPasswordReset() = copy(
    isAuthenticating = true,
    authErrorMessage = null
)
