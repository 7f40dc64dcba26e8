/*
 * Opens the workspace, puts the bottom sheet at MIDDLE and clears any active modal sheet in one
 * copy.
 */
package com.example.tripforfun

class ShowMiddleBottomSheetReducer : ConditionalReducer {
    override suspend operator fun invoke(state: TripArchitectUiState): TripArchitectUiState =
        state.copy(
            isWorkspaceOpen = true,
            bottomSheetState = TripArchitectBottomSheetState.MIDDLE,
            activeModalSheet = null,
        )
}
