/*
 * Marks the session check as running and leaves every other field unchanged.
 */
package com.example.tripforfun

internal val initializingStateUpdate: suspend (AppShellUiState) -> AppShellUiState = {
    it.copy(
        isCheckingSession = true,
    )
}
