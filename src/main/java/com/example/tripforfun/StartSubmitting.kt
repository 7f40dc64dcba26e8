/*
 * Marks the state as loading and clears any dialog and inline message.
 */
package com.example.tripforfun

internal fun AuthUiState.startSubmitting(): AuthUiState =
    copy(isLoading = true, dialog = null, inlineMessage = null)
