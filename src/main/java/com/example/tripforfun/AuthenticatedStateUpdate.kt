package com.example.tripforfun

/**
 * Signed out clears the display-name prompt and input; signed in keeps them and marks the profile
 * loading when the user changed. A snapshot of the user already signed in (a new photo or name)
 * leaves the profile check as it stands.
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
            isCheckingProfile = authenticated && (it.currentUserId != account.userId || it.isCheckingProfile),
            needsDisplayName = if (authenticated) it.needsDisplayName else false,
            displayNameInput = if (authenticated) it.displayNameInput else "",
            displayNameError = null,
        )
    }
