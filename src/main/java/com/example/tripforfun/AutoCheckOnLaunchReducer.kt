/*
 * Sets the launch update-check flag and clears any update error.
 */
package com.example.tripforfun

internal fun autoCheckOnLaunchReducer(
    enabled: Boolean,
): suspend (AppShellUiState) -> AppShellUiState = { state ->
    state.copy(autoUpdateCheckOnLaunchEnabled = enabled, updateError = null)
}
