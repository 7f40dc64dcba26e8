/*
 * Copies the current trip and the like-in-flight flag into the caller's refs without changing
 * state.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal fun toggleLikeSnapshot(
    currentTrip: Ref.ObjectRef<RemoteTrip?>,
    alreadyReacting: Ref.BooleanRef,
): suspend FeedTripDetailUiState.() -> Unit = {
    currentTrip.element = remoteTrip
    alreadyReacting.element = isReactingLike
}
