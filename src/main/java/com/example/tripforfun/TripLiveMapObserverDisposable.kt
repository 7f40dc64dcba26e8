/*
 * Effect result for Compose that stops the live map view model's observing when the effect is
 * disposed.
 */
package com.example.tripforfun

import androidx.compose.runtime.DisposableEffectResult

private class TripLiveMapObserverDisposable(
    private val liveMapViewModel: TripLiveMapViewModel
) : DisposableEffectResult {
    override fun dispose() {
        liveMapViewModel.stopObserving()
    }
}
