/*
 * Exposes the view model's openLocalTripMap as a plain (String) -> Unit callback through a bound
 * method reference.
 */
package com.example.tripforfun

internal fun myTripsOpenLocalTripMapAction(viewModel: AppNavigationViewModel): (String) -> Unit = viewModel::openLocalTripMap
