package com.example.tripforfun

/**
 * Marks the download as running and clears any earlier update error.
 */
internal class UpdateStartingState :
    (AppShellUiState) -> AppShellUiState {
    override fun invoke(state: AppShellUiState): AppShellUiState = state.copy(
        isDownloadingUpdate = true,
        updateError = null,
    )
}
