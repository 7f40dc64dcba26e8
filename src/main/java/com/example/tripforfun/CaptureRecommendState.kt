/*
 * Returns a suspend callback that copies a state's remote trip and isReactingRecommend flag into
 * the caller's two Ref holders.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

fun captureRecommendState(
    currentTrip: Ref.ObjectRef<RemoteTrip?>,
    alreadyReacting: Ref.BooleanRef
): suspend (FeedTripDetailUiState) -> Unit =
    { state ->
        currentTrip.element = state.remoteTrip
        alreadyReacting.element = state.isReactingRecommend
    }
