package com.example.tripforfun

/**
 * Resets auth and display-name fields, but not isSavingDisplayName.
 */
internal val signedOutUpdate: suspend (AppShellUiState) -> AppShellUiState = {
    it.copy(
        isAuthInitializing = false,
        isAuthenticated = false,
        userId = null,
        isProfileLoading = false,
        needsDisplayName = false,
        displayNameInput = "",
        errorMessage = null,
    )
}
