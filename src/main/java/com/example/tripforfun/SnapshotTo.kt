/*
 * Copies the current state into the caller's Ref so it can be read afterwards.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal fun FeedTripDetailUiState.snapshotTo(
    value: Ref.ObjectRef<FeedTripDetailUiState>,
) {
    value.element = this
}
