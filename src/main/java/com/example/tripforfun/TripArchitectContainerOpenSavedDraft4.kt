package com.example.tripforfun

class TripArchitectContainerOpenSavedDraft4 {
    /**
     * Opens the workspace on Explore, sheet at middle height, announcing the restored plan.
     */
    operator fun invoke(updateState: TripArchitectUiState): TripArchitectUiState =
        updateState.copy(
            isOpen = true,
            error = null,
            activeTab = TripArchitectWorkspaceTab.EXPLORE,
            message = TripArchitectMessage.PlanRestored,
            bottomSheetState = TripArchitectBottomSheetState.MIDDLE,
        )
}
