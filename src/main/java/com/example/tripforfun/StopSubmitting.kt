package com.example.tripforfun

/**
 * Only loading is cleared, so the error and message keep their values.
 */
private fun AuthUiState.stopSubmitting(): AuthUiState = copy(isLoading = false)
