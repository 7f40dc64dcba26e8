/*
 * Binds openTripEditor on the given view model into a (String) -> Unit callback for callers.
 */
package com.example.tripforfun

internal fun openTripEditorAction(viewModel: AppNavigationViewModel): (String) -> Unit = viewModel::openTripEditor
