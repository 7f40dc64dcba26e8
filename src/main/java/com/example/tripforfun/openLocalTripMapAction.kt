/*
 * Binds openLocalTripMap on the given view model into a (String) -> Unit callback for callers.
 */
package com.example.tripforfun

internal fun openLocalTripMapAction(viewModel: AppNavigationViewModel): (String) -> Unit = viewModel::openLocalTripMap
