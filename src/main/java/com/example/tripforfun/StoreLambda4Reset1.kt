package com.example.tripforfun

/**
 * Only the offered update is cleared; other fields stay unchanged.
 */
internal class StoreLambda4Reset1 :
    (AppShellUiState) -> AppShellUiState {
    override fun invoke(state: AppShellUiState): AppShellUiState = state.copy(
        updateInfo = null,
    )
}
