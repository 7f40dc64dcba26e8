package com.example.tripforfun

/**
 * Unlike signedOutUpdate, leaves displayNameInput and errorMessage unchanged.
 */
internal val clearedStateUpdate: suspend (AppShellUiState) -> AppShellUiState = {
    it.copy(
        isAuthInitializing = false,
        isAuthenticated = false,
        userId = null,
        isProfileLoading = false,
        needsDisplayName = false,
    )
}
