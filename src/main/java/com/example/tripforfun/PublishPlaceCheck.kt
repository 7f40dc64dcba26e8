/*
 * Records in the caller-supplied holder whether the place id is already publishing; nothing is
 * returned.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

private class PublishPlaceCheck(
    private val alreadyPublishing: Ref.BooleanRef,
    private val placeId: String
) {
    operator fun invoke(state: MyTripsUiState) {
        alreadyPublishing.element = placeId in state.publishingPlaceIds
    }
}
