package com.example.tripforfun

/**
 * Marks the download as running and clears any earlier screen message.
 */
internal class StartUpdateLambda3 :
    (AppShellUiState) -> AppShellUiState {
    override fun invoke(state: AppShellUiState): AppShellUiState = state.copy(
        obbDownloadInProgress = true,
        screenMessage = null,
    )
}
