package com.example.tripforfun

/**
 * Leaves the input and loading flags as they are and only sets the error.
 */
private fun AuthUiState.fillAllFieldsError(): AuthUiState =
    copy(error = authError(AuthMessage.FillAllFields))
