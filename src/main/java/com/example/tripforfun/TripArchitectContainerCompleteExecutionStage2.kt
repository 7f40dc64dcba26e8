package com.example.tripforfun

/**
 * Null when there is no execution session.
 */
private fun TripArchitectUiState.currentExecutionId(): String? =
    executionSession?.executionId
