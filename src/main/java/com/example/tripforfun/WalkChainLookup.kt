/*
 * Returns a reader storing the active candidate id, the primary candidate's stop zone matching
 * zoneId, and the request's maxWalkMinutes into the refs; zone becomes null without a primary
 * candidate or match.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal fun walkChainLookup(
    candidateId: Ref.ObjectRef<String?>,
    zone: Ref.ObjectRef<StopZone?>,
    maxWalkMinutes: Ref.IntRef,
    zoneId: String,
): suspend (currentState: TripArchitectUiState) -> Unit = { currentState ->
    candidateId.element = currentState.activeCandidateId
    val currentCandidate = currentState.primaryCandidate()
    zone.element = currentCandidate
        ?.stopZones
        ?.firstOrNull { it.zoneId == zoneId }
    maxWalkMinutes.element = currentState.plannerRequest.maxWalkMinutes
}
