/*
 * Ends a display-name save attempt and sets the save-failed error.
 */
package com.example.tripforfun

/**
 * The prompt and the typed input stay as they are.
 */
internal val saveFailedUpdate: suspend (AppShellUiState) -> AppShellUiState = {
    it.copy(
        isSavingDisplayName = false,
        displayNameError = AppShellMessage.DisplayNameSaveFailed,
    )
}
