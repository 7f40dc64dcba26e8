package com.example.tripforfun

/**
 * Only the offered update is cleared; other fields stay unchanged.
 */
internal class ClearUpdateInfo :
    (AppShellUiState) -> AppShellUiState {
    override fun invoke(state: AppShellUiState): AppShellUiState = state.copy(
        updateInfo = null,
    )
}
