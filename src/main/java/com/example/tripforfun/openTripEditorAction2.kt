package com.example.tripforfun

/**
 * Same binding as openTripEditorAction: String goes to openTripEditor on viewModel.
 */
internal fun openTripEditorAction2(viewModel: AppNavigationViewModel): (String) -> Unit = viewModel::openTripEditor
