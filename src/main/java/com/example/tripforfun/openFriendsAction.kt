/*
 * Exposes the view model's openFriends as a no-argument callback bound to the given instance.
 */
package com.example.tripforfun

internal fun openFriendsAction(viewModel: AppNavigationViewModel): () -> Unit = viewModel::openFriends
