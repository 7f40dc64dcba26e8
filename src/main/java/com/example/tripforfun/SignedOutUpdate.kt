/*
 * Resets the shell to signed out and also discards the display-name input and error.
 */
package com.example.tripforfun

/**
 * Unlike errorClearedUpdate, this leaves isSavingDisplayName as it is.
 */
internal val signedOutUpdate: suspend (AppShellUiState) -> AppShellUiState = {
    it.copy(
        isCheckingSession = false,
        isAuthenticated = false,
        currentUserId = null,
        isCheckingProfile = false,
        needsDisplayName = false,
        displayNameInput = "",
        displayNameError = null,
    )
}
