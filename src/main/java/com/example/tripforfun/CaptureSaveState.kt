/*
 * Returns a suspend callback that copies a state's remote trip and isReactingSave flag into the
 * caller's two Ref holders.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

fun captureSaveState(
    currentTrip: Ref.ObjectRef<RemoteTrip?>,
    alreadyReacting: Ref.BooleanRef
): suspend (FeedTripDetailUiState) -> Unit =
    { state ->
        currentTrip.element = state.remoteTrip
        alreadyReacting.element = state.isReactingSave
    }
