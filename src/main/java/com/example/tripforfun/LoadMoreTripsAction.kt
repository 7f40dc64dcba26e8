/*
 * Stable no-argument callback that asks the shared feed view model for more trips.
 */
package com.example.tripforfun

internal class LoadMoreTripsAction(
    private val viewModel: SharedFeedViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.loadMoreTrips()
    }
}
