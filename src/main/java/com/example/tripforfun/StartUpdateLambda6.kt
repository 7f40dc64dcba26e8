package com.example.tripforfun

/**
 * Clears the download flag and shows UpdateStartFailed in its place.
 */
internal class StartUpdateLambda6 :
    (AppShellUiState) -> AppShellUiState {
    override fun invoke(state: AppShellUiState): AppShellUiState = state.copy(
        isDownloadingUpdate = false,
        updateError = AppShellMessage.UpdateStartFailed,
    )
}
