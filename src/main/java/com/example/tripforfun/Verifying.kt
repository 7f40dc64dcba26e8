/*
 * Enters the verifying phase: loading on, dialog cleared, inline message kept.
 */
package com.example.tripforfun

internal fun AuthUiState.verifying(): AuthUiState = copy(isLoading = true, dialog = null)
