/*
 * Starts a display-name save and clears any error from a previous attempt.
 */
package com.example.tripforfun

internal val savingStateUpdate: suspend (AppShellUiState) -> AppShellUiState = {
    it.copy(
        isSavingDisplayName = true,
        displayNameError = null,
    )
}
