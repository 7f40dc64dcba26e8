package com.example.tripforfun

/**
 * Leaves the carry token in place; only the busy flag and messages change.
 */
internal fun AuthUiState.afterEmailCodeVerificationFailed(throwable: Throwable) = copy(
    isAuthenticating = false,
    authNotice = null,
    authErrorMessage = authError(verificationFailureMessage(throwable))
)
