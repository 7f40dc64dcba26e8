/*
 * Sets the missing-geometry route variant error and leaves other state unchanged.
 */
package com.example.tripforfun

internal fun TripArchitectUiState.withRouteVariantMissingGeometry(): TripArchitectUiState =
    copy(sessionError = TripArchitectMessage.RouteVariantMissingGeometry)
