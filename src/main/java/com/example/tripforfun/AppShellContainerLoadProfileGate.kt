/*
 * Ends the profile check and records whether a display name is needed.
 */
package com.example.tripforfun

internal fun AppShellUiState.withProfileGate(
    needsName: Boolean,
): AppShellUiState {
    return copy(
        isCheckingProfile = false,
        needsDisplayName = needsName,
        displayNameInput = if (needsName) displayNameInput else "",
        displayNameError = null,
    )
}
