/*
 * Forwards a trip sync failure to the feed view model for display.
 */
package com.example.tripforfun

internal class SyncErrorReporter(
    private val viewModel: SharedFeedViewModel,
) : (TripSyncFailure) -> Unit {
    override fun invoke(failure: TripSyncFailure) {
        viewModel.showSyncError(failure)
    }
}
