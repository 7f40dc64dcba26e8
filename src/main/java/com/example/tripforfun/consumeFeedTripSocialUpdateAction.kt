/*
 * Exposes the view model's consumeFeedTripSocialUpdate as a no-argument callback bound to that
 * instance.
 */
package com.example.tripforfun

internal fun consumeFeedTripSocialUpdateAction(viewModel: AppNavigationViewModel): () -> Unit =
    viewModel::consumeFeedTripSocialUpdate
