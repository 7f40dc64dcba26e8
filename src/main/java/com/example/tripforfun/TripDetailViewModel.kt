/*
 * Forwards trip detail UI events to a FlowMVI container: each public method wraps its arguments in
 * one TripDetailIntent, and the container owns state and side effects. The nested factory supplies
 * the container for a given trip id.
 */
package com.example.tripforfun

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import pro.respawn.flowmvi.android.ContainerViewModel

private const val TRIP_DETAIL_NOT_FOUND_CODE = "TRIP_DETAIL_NOT_FOUND"

class TripDetailViewModel(
    container: TripDetailContainer,
) : ContainerViewModel<TripDetailContainer, TripDetailUiState, TripDetailIntent, TripDetailAction>(container) {
    fun reload() {
        intent(TripDetailIntent.Reload)
    }

    fun saveToBuilder() {
        intent(TripDetailIntent.SaveToBuilder)
    }

    fun selectPoi(index: Int?) {
        intent(TripDetailIntent.SelectPoi(index))
    }

    fun focusPoi(index: Int) {
        intent(TripDetailIntent.FocusPoi(index))
    }

    fun openPoiPhoto(photoKey: String) {
        intent(TripDetailIntent.OpenPoiPhoto(photoKey))
    }

    fun setGallerySheetState(sheetState: GallerySheetState) {
        intent(TripDetailIntent.SetGallerySheetState(sheetState))
    }

    /**
     * Passes the application context, not the caller's, so the container does not keep an Activity
     * alive.
     */
    class Factory(
        private val context: Context,
        private val tripId: String,
    ) : ViewModelProvider.Factory {
        /**
         * Builds a TripDetailViewModel whatever modelClass is requested, so the cast is unchecked.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            TripDetailViewModel(
                TripDetailContainer(
                    context = context.applicationContext,
                    tripId = tripId,
                ),
            ) as T
    }
}
