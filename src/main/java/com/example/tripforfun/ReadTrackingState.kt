/*
 * Reports tracking as true exactly when a current trip id exists.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

private fun readTrackingState(
    state: TripRecordingUiState,
    alreadyTracking: Ref.BooleanRef,
) {
    alreadyTracking.element = state.currentTripId != null
}
