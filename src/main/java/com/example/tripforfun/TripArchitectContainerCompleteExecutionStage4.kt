package com.example.tripforfun

// Stores the updated execution on success; otherwise only reports the failure.
private fun TripArchitectUiState.copy(
    container: TripArchitectContainer,
    result: Result<RouteExecutionSessionDto>,
): TripArchitectUiState {
    // Persistence is written only on success, before the state copy. A failure keeps the previous
    // execution session and the existing executionMessage.
    return result.fold(
        onSuccess = { execution ->
            container.executionPersistence.save(execution)
            copy(
                executionSession = execution,
                nextActionInProgress = false,
                executionMessage = TripArchitectMessage.DayStageCompleted,
                executionErrorMessage = null,
            )
        },
        onFailure = {
            copy(
                nextActionInProgress = false,
                executionErrorMessage = TripArchitectMessage.DayProgressUpdateFailed,
            )
        },
    )
}
