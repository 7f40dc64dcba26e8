/*
 * Pairs the execution id with the confirmed request; either side may be null.
 */
package com.example.tripforfun

internal fun TripArchitectUiState.executionIdAndRequest(): Pair<String?, PlannerRequest?> =
    executionSession?.executionId to confirmedRequest
