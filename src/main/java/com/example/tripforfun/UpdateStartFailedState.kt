/*
 * Stops the download indicator and records UpdateStartFailed as the update error, leaving other
 * fields unchanged.
 */
package com.example.tripforfun

internal class UpdateStartFailedState :
    (AppShellUiState) -> AppShellUiState {
    override fun invoke(state: AppShellUiState): AppShellUiState = state.copy(
        isDownloadingUpdate = false,
        updateError = AppShellMessage.UpdateStartFailed,
    )
}
