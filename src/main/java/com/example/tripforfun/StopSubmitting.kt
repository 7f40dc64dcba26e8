/*
 * Clears the loading flag, leaving the dialog and messages as they were.
 */
package com.example.tripforfun

internal fun AuthUiState.stopSubmitting(): AuthUiState = copy(isLoading = false)
