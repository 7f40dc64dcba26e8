/*
 * Callable wrapper that asks the live map view model to stop its active plan.
 */
package com.example.tripforfun

internal class TripLiveMapPanelStopPlan(
    private val viewModel: TripLiveMapViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.stopActivePlan()
    }
}
