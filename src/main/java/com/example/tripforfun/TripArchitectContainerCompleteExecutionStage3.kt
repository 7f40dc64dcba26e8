package com.example.tripforfun

/**
 * Clears the previous stage error while the next action runs.
 */
private fun TripArchitectUiState.withExecutionStageInProgress(): TripArchitectUiState =
    copy(
            nextActionInProgress = true,
            executionErrorMessage = null,
        )
