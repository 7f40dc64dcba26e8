package com.example.tripforfun

/**
 * Existing fields are kept and the error becomes the password rules message.
 */
private fun AuthUiState.passwordRulesError(): AuthUiState =
    copy(error = authError(AuthMessage.PasswordRules))
