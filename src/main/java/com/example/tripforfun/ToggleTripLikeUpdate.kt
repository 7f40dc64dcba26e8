/*
 * Sets the shared flag to whether the trip id is already in the like-reacting collection, leaving
 * the state unchanged.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal class ToggleTripLikeUpdate(
    private val alreadyReacting: Ref.BooleanRef,
    private val cleanTripId: String,
) : suspend (SharedFeedUiState) -> Unit {
    override suspend fun invoke(state: SharedFeedUiState) {
        alreadyReacting.element = cleanTripId in state.reactingTripIds
    }
}
