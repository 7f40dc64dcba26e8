package com.example.tripforfun

internal fun stopActivePlanUpdate(result: Result<Unit?>, state: TripLiveMapUiState): TripLiveMapUiState {
    return if (result.isSuccess) {
        // On success, plan, edited route and proposals are cleared together; failure keeps them.
        state.copy(
            activePlan = null,
            editedRouteGeometry = null,
            proposals = emptyList(),
            messageRes = null,
        )
    } else {
        state.copy(messageRes = TripLiveMapMessage.StopActivePlanFailed)
    }
}
