/*
 * Returns a copy whose dialog reports the password rules, nothing else changed.
 */
package com.example.tripforfun

internal fun AuthUiState.passwordRulesError(): AuthUiState =
    copy(dialog = authError(AuthMessage.PasswordRules))
