/*
 * Writes into the caller's BooleanRef, rather than returning a value, whether tripId is already in
 * savingToBuilderTripIds.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal class SaveToBuilderAlreadySavingCheck(
    private val alreadySaving: Ref.BooleanRef,
    private val tripId: String,
) {
    operator fun invoke(state: SharedFeedUiState) {
        alreadySaving.element = tripId in state.savingToBuilderTripIds
    }
}
