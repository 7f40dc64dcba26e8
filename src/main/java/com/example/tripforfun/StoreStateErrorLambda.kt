package com.example.tripforfun

/** Maps any unhandled store pipeline failure to a screen-level error state. */
internal class StoreStateErrorLambda :
    (AppShellUiState) -> AppShellUiState {
    /**
     * Every in-progress flag is reset, so the error state leaves nothing marked busy.
     */
    override fun invoke(state: AppShellUiState): AppShellUiState =
        state.copy(
            isDownloadingUpdate = false,
            updateError = AppShellMessage.StateError,
            isSavingDisplayName = false,
        )
}
