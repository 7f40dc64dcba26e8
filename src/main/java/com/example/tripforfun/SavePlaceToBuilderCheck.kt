/*
 * Fills two caller-supplied holders from the state: whether the place is already saving to the
 * builder, and its entity.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

private class SavePlaceToBuilderCheck(
    private val alreadySaving: Ref.BooleanRef,
    private val placeId: String,
    private val place: Ref.ObjectRef<MyPlaceEntity?>
) {
    operator fun invoke(state: MyTripsUiState) {
        alreadySaving.element = placeId in state.savingToBuilderPlaceIds
        // The entity stays null when no place card has this id.
        place.element = state.places.firstOrNull { it.place.placeId == placeId }?.place
    }
}
