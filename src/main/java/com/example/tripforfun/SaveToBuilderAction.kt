/*
 * Wraps TripDetailViewModel.saveToBuilder as a no-argument function value for callers.
 */
package com.example.tripforfun

/** Forwards to [TripDetailViewModel.saveToBuilder]. */
internal class SaveToBuilderAction(
    private val viewModel: TripDetailViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.saveToBuilder()
}
