package com.example.tripforfun

class ShowMiddleBottomSheetReducer : ConditionalReducer {
    /**
     * Opens the sheet at MIDDLE height and drops any previously set content.
     */
    override suspend operator fun invoke(state: TripArchitectUiState): TripArchitectUiState =
        state.copy(
            showBottomSheet = true,
            bottomSheetState = TripArchitectBottomSheetState.MIDDLE,
            bottomSheetContent = null,
        )
}
