package com.example.tripforfun

/**
 * Signed out clears the display-name prompt and input; signed in keeps them and marks the profile
 * loading.
 */
internal fun authenticatedStateUpdate(
    authenticated: Boolean,
    account: AuthAccountSnapshot,
): suspend (AppShellUiState) -> AppShellUiState =
    {
        it.copy(
            isCheckingSession = false,
            isAuthenticated = authenticated,
            currentUserId = account.userId,
            isCheckingProfile = authenticated,
            needsDisplayName = if (authenticated) it.needsDisplayName else false,
            displayNameInput = if (authenticated) it.displayNameInput else "",
            displayNameError = null,
        )
    }
