package com.example.tripforfun

/*
 * State steps of the My Trips store that its container names but did not spell out.
 */

/** The error a failed load leaves in state; the loaded trips and places stay. */
internal fun loadTripsFailedState(): MyTripsMessage = MyTripsMessage.LoadFailed

/** After an error reaches the store's recover block, nothing is loading, syncing, saving or publishing any more. */
internal fun recoverState(): suspend MyTripsUiState.() -> MyTripsUiState = {
    copy(
        isLoading = false,
        isSyncingUserData = false,
        savingToBuilderTripIds = emptySet(),
        savingToBuilderPlaceIds = emptySet(),
        publishingPlaceIds = emptySet(),
    )
}

/** The toast for an error the store recovers from: the load failure, the one step that throws past its own handling. */
internal val Exception.userMessage: MyTripsMessage
    get() = MyTripsMessage.LoadFailed
