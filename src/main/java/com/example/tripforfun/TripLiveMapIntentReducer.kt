package com.example.tripforfun

/**
 * Dispatches each live-map intent to the matching container handler and
 * passes the intent on unless it is consumed.
 */
suspend fun TripLiveMapContainer.reduceIntent(
    context: TripLiveMapIntentContext,
    mviIntent: TripLiveMapIntent,
    consume: Boolean,
): TripLiveMapIntent? {
    when (val intent = mviIntent) {
        is TripLiveMapIntent.Observe -> context.observe(
            intent.currentTripId,
            intent.hasLocationPermission,
        )
        TripLiveMapIntent.StopObserving -> context.stopObserving()
        TripLiveMapIntent.StopActivePlan -> context.stopActivePlan()
    }
    // Returns null when consume is set, so the intent stops here; otherwise later handlers receive
    // it too.
    return mviIntent.takeUnless { consume }
}
