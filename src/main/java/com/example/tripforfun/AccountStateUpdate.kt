package com.example.tripforfun

/**
 * Keeps display-name prompt, input and error untouched, unlike authenticatedStateUpdate.
 */
internal fun accountStateUpdate(
    account: AuthAccountSnapshot,
): suspend (AppShellUiState) -> AppShellUiState =
    {
        it.copy(
            isAuthInitializing = false,
            isAuthenticated = account.isAuthenticated,
            userId = account.userId,
            isProfileLoading = account.isAuthenticated,
        )
    }
