package com.example.tripforfun

import kotlin.jvm.internal.Ref

/**
 * Copies the current trip and the in-flight verified-visit flag out of the state.
 */
internal fun FeedTripDetailContainer.captureVerifiedVisitState(
    state: FeedTripDetailUiState,
    currentTrip: Ref.ObjectRef<RemoteTrip?>,
    alreadyReacting: Ref.BooleanRef
) {
    // Results go out through the Ref holders; the state itself is left unchanged.
    currentTrip.element = state.remoteTrip
    alreadyReacting.element = state.isReactingVerifiedVisit
}
