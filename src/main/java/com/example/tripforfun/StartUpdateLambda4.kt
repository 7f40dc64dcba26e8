package com.example.tripforfun

/**
 * Ends the download and drops the accepted release tag together.
 */
internal class StartUpdateLambda4 :
    (AppShellUiState) -> AppShellUiState {
    override fun invoke(state: AppShellUiState): AppShellUiState = state.copy(
        acceptedReleaseTag = null,
        obbDownloadInProgress = false,
    )
}
