/*
 * Sets the ref flag true only when a remote trip exists.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal fun applyInitialSocialLoadedTrip(
    uiState: FeedTripDetailUiState,
    hasLoadedTrip: Ref.BooleanRef
) {
    hasLoadedTrip.element = uiState.remoteTrip != null

}
