/*
 * Moves a UI state to the restored-plan view: the workspace opens on the Explore tab with the
 * sheet at middle height. It also clears any session error and sets the PlanRestored message.
 */
package com.example.tripforfun

class ShowRestoredPlanReducer {
    operator fun invoke(updateState: TripArchitectUiState): TripArchitectUiState =
        updateState.copy(
            isWorkspaceOpen = true,
            sessionError = null,
            workspaceTab = TripArchitectWorkspaceTab.EXPLORE,
            sessionMessage = TripArchitectMessage.PlanRestored,
            bottomSheetState = TripArchitectBottomSheetState.MIDDLE,
        )
}
