/*
 * Callable wrapper that clears the recording view model's error when it is invoked.
 */
package com.example.tripforfun

private class TripRecordingClearErrorAction(
    private val viewModel: TripRecordingViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.clearError()
    }
}
