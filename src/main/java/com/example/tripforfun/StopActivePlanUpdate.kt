package com.example.tripforfun

internal fun stopActivePlanUpdate(result: Result<Unit?>, state: TripLiveMapUiState): TripLiveMapUiState {
    return if (result.isSuccess) {
        // On success, the plan's title, stage and route are cleared together; failure keeps them.
        state.withActivePlanSnapshot(null).copy(
            errorMessage = null,
        )
    } else {
        state.copy(errorMessage = TripLiveMapMessage.StopActivePlanFailed)
    }
}
