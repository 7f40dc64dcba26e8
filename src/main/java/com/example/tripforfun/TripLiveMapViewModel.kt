/*
 * Bridges the live-map container to the Android lifecycle: each public method wraps its arguments
 * in one intent and sends it through the container's pipeline.
 */
package com.example.tripforfun

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import pro.respawn.flowmvi.android.ContainerViewModel
import pro.respawn.flowmvi.api.PipelineContext

/**
 * Shortens the pipeline type that the intent handlers receive.
 */
typealias TripLiveMapIntentContext =
    PipelineContext<TripLiveMapUiState, TripLiveMapIntent, TripLiveMapAction>

class TripLiveMapViewModel(
    container: TripLiveMapContainer,
) : ContainerViewModel<TripLiveMapContainer, TripLiveMapUiState, TripLiveMapIntent, TripLiveMapAction>(
    container,
) {
    fun observe(currentTripId: String?, hasLocationPermission: Boolean) {
        intent(TripLiveMapIntent.Observe(currentTripId, hasLocationPermission))
    }

    fun stopObserving() {
        intent(TripLiveMapIntent.StopObserving)
    }

    fun stopActivePlan() {
        intent(TripLiveMapIntent.StopActivePlan)
    }

    class Factory(
        private val context: Context,
    ) : ViewModelProvider.Factory {
        /**
         * Passes the application context so the view model keeps no shorter-lived caller context;
         * the cast assumes modelClass is this view model.
         */
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            TripLiveMapViewModel(
                container = TripLiveMapContainer(context.applicationContext),
            ) as T
    }
}
