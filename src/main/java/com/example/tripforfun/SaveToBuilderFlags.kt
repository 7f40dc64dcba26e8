/*
 * Returns the remote trip, route usability and whether saving to the builder is allowed.
 */
package com.example.tripforfun

fun FeedTripDetailUiState.saveToBuilderFlags(): Triple<RemoteTrip?, Boolean, Boolean> {
    val trip = remoteTrip
    val hasRouteGeometry = canUseRouteInBuilder
    // Saving needs a loaded trip, usable route geometry and no save already running.
    val canSaveToBuilder = remoteTrip != null && hasRouteGeometry && !isSavingToBuilder
    return Triple(trip, hasRouteGeometry, canSaveToBuilder)
}
