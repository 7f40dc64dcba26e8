package com.example.tripforfun

/**
 * Keeps every other field and only replaces the error with the name prompt.
 */
private fun AuthUiState.enterNameError(): AuthUiState =
    copy(error = authError(AuthMessage.EnterName))
