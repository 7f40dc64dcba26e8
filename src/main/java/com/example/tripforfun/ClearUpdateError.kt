package com.example.tripforfun

/**
 * Only the update error is cleared; everything else is kept.
 */
internal class ClearUpdateError :
    (AppShellUiState) -> AppShellUiState {
    override fun invoke(state: AppShellUiState): AppShellUiState = state.copy(
        updateError = null,
    )
}
