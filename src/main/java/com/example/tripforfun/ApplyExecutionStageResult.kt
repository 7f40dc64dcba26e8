package com.example.tripforfun

// Stores the updated execution on success; otherwise only reports the failure.
internal fun TripArchitectUiState.applyExecutionStageResult(
    container: TripArchitectContainer,
    result: Result<RouteExecutionSessionDto>,
): TripArchitectUiState {
    // Persistence is written only on success, before the state copy. A failure keeps the previous
    // execution session and the existing candidateMessage.
    return result.fold(
        onSuccess = { execution ->
            container.executionPersistence.save(execution)
            copy(
                executionSession = execution,
                isUpdatingExecution = false,
                candidateMessage = TripArchitectMessage.DayStageCompleted,
                candidateError = null,
            )
        },
        onFailure = {
            copy(
                isUpdatingExecution = false,
                candidateError = TripArchitectMessage.DayProgressUpdateFailed,
            )
        },
    )
}
