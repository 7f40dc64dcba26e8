/*
 * Exposes the My Trips screen's actions as plain methods. Each method wraps its arguments in one
 * MyTripsIntent and passes it to FlowMVI's intent(), which hands it to the container's store.
 * State and actions then come back from that container. The methods keep no state and return at
 * once, without waiting for the intent to finish.
 */
package com.example.tripforfun

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import pro.respawn.flowmvi.android.ContainerViewModel

internal class MyTripsViewModel(
    container: MyTripsContainer,
) : ContainerViewModel<MyTripsContainer, MyTripsUiState, MyTripsIntent, MyTripsAction>(
    container = container,
) {
    fun reload() {
        intent(MyTripsIntent.Reload)
    }

    fun syncNow() {
        intent(MyTripsIntent.SyncNow)
    }

    fun selectTab(tab: MyTripsContentTab) {
        intent(MyTripsIntent.SelectTab(tab))
    }

    fun setAutoNameEnabled(enabled: Boolean) {
        intent(MyTripsIntent.AutoNameChanged(enabled))
    }

    fun stopTrip(tripId: String) {
        intent(MyTripsIntent.StopTrip(tripId))
    }

    fun exportRaw(tripId: String) {
        intent(MyTripsIntent.ExportRaw(tripId))
    }

    fun exportEdited(tripId: String) {
        intent(MyTripsIntent.ExportEdited(tripId))
    }

    fun saveToBuilder(tripId: String) {
        intent(MyTripsIntent.SaveToBuilder(tripId))
    }

    fun togglePlaceFavorite(placeId: String) {
        intent(MyTripsIntent.TogglePlaceFavorite(placeId))
    }

    fun savePlaceToBuilder(placeId: String) {
        intent(MyTripsIntent.SavePlaceToBuilder(placeId))
    }

    fun publishPlace(placeId: String) {
        intent(MyTripsIntent.PublishPlace(placeId))
    }

    /**
     * Builds the view model around a container made from the application context rather than the
     * given context, so no Activity is held for the container's lifetime.
     */
    class Factory(
        private val context: Context,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            MyTripsViewModel(MyTripsContainer(context.applicationContext)) as T
    }
}
