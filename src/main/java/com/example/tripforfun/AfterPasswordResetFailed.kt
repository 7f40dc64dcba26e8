/*
 * Stops password-reset loading, drops the inline message and shows an error dialog built from the
 * throwable.
 */
package com.example.tripforfun

internal fun AuthUiState.afterPasswordResetFailed(throwable: Throwable) = copy(
    isLoading = false,
    inlineMessage = null,
    dialog = authError(passwordResetConfirmationFailureMessage(throwable))
)
