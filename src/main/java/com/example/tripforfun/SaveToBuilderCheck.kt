/*
 * Records in the caller-supplied holder whether the trip id is already saving to the builder.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

private class SaveToBuilderCheck(
    private val alreadySaving: Ref.BooleanRef,
    private val tripId: String
) {
    operator fun invoke(state: MyTripsUiState) {
        alreadySaving.element = tripId in state.savingToBuilderTripIds
    }
}
