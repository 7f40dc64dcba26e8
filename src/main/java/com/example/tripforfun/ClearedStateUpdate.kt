/*
 * Resets the shell to signed out, with no user and no pending checks.
 */
package com.example.tripforfun

/**
 * Unlike signedOutUpdate, this keeps the display-name input and error.
 */
internal val clearedStateUpdate: suspend (AppShellUiState) -> AppShellUiState = {
    it.copy(
        isCheckingSession = false,
        isAuthenticated = false,
        currentUserId = null,
        isCheckingProfile = false,
        needsDisplayName = false,
    )
}
