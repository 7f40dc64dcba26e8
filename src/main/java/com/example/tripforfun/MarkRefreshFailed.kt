/*
 * Clears every in-progress flag and records the refresh-failed message, leaving other fields
 * untouched.
 */
package com.example.tripforfun

internal fun markRefreshFailed(state: ProfileUiState): ProfileUiState {
    return state.copy(
        isLoading = false,
        isExportingCrashReport = false,
        isSyncingUserData = false,
        errorMessage = ProfileMessage.RefreshFailed,
    )
}
