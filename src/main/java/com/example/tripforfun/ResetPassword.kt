/*
 * Shows the password rules as an error dialog, leaving loading and inline message unchanged.
 */
package com.example.tripforfun

internal fun AuthUiState.resetPassword() = copy(
    dialog = authError(AuthMessage.PasswordRules)
)
