package com.example.tripforfun

/**
 * Clears the old error but keeps the message, unlike startSubmitting.
 */
private fun AuthUiState.verifying(): AuthUiState = copy(isLoading = true, error = null)
