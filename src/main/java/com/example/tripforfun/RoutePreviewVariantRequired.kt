/*
 * Sets the route-variant-required error and leaves all other state unchanged.
 */
package com.example.tripforfun

internal fun TripArchitectUiState.withRouteVariantRequired(): TripArchitectUiState =
    copy(sessionError = TripArchitectMessage.RouteVariantRequired)
