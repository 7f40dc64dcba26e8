/*
 * Copies the current trip id and preparing flag into caller-supplied Ref holders for reading.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

private fun readPoiPreparationState(
    state: TripRecordingUiState,
    tripId: Ref.ObjectRef<String?>,
    preparing: Ref.BooleanRef,
) {
    tripId.element = state.currentTripId
    preparing.element = state.isPreparingPoi
}
