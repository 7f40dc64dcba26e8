/*
 * Outputs the trip id and allows deletion only for an own trip not already deleting.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal fun deleteTripCanDelete(
    uiState: FeedTripDetailUiState,
    tripId: Ref.ObjectRef<String?>,
    canDelete: Ref.BooleanRef
) {
    tripId.element = uiState.remoteTrip?.id
    canDelete.element = uiState.isOwnTrip && !uiState.isDeleting

}
