/*
 * Stops email-code verification loading, clears the inline message and shows an error dialog built
 * from the throwable.
 */
package com.example.tripforfun

internal fun AuthUiState.afterEmailCodeVerificationFailed(throwable: Throwable) = copy(
    isLoading = false,
    inlineMessage = null,
    dialog = authError(verificationFailureMessage(throwable))
)
