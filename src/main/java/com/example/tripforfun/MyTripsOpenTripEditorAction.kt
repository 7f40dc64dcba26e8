/*
 * Exposes the view model's openTripEditor as a (String) -> Unit callback, bound to this viewModel
 * instance.
 */
package com.example.tripforfun

internal fun myTripsOpenTripEditorAction(viewModel: AppNavigationViewModel): (String) -> Unit = viewModel::openTripEditor
