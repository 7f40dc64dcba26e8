package com.example.tripforfun

/**
 * Ends the download and drops the offered update together.
 */
internal class UpdateStartedState :
    (AppShellUiState) -> AppShellUiState {
    override fun invoke(state: AppShellUiState): AppShellUiState = state.copy(
        updateInfo = null,
        isDownloadingUpdate = false,
    )
}
