/*
 * Builds a state reducer that ends the session check and copies the account's sign-in status and
 * user id.
 */
package com.example.tripforfun

/**
 * A signed-in account also starts the profile check, and the display-name fields stay untouched.
 */
internal fun accountStateUpdate(
    account: AuthAccountSnapshot,
): suspend (AppShellUiState) -> AppShellUiState =
    {
        it.copy(
            isCheckingSession = false,
            isAuthenticated = account.isAuthenticated,
            currentUserId = account.userId,
            isCheckingProfile = account.isAuthenticated,
        )
    }
