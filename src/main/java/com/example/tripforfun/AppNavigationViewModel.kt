/*
 * Turns screen calls into AppNavigationIntent values and hands each one to the container through
 * intent, so these methods only send an intent. How the state changes is decided by
 * AppNavigationContainer. Factory builds the view model together with a new container.
 */
package com.example.tripforfun

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import pro.respawn.flowmvi.android.ContainerViewModel

internal class AppNavigationViewModel(
    container: AppNavigationContainer,
) : ContainerViewModel<AppNavigationContainer, AppNavigationUiState, AppNavigationIntent, AppNavigationAction>(container) {
    fun openLocalTripMap(tripId: String) = intent(AppNavigationIntent.OpenLocalTripMap(tripId))

    fun openTripEditor(tripId: String) = intent(AppNavigationIntent.OpenTripEditor(tripId))

    /**
     * originTab is passed on as sourceTab. When the caller leaves them out, initialSocial is null
     * and startSegmentSelection is false.
     */
    fun openFeedTrip(
        tripId: String,
        originTab: Int,
        initialSocial: FeedSocialDto? = null,
        startSegmentSelection: Boolean = false,
    ) = intent(
        AppNavigationIntent.OpenFeedTrip(
            tripId = tripId,
            sourceTab = originTab,
            initialSocial = initialSocial,
            startSegmentSelection = startSegmentSelection,
        )
    )

    fun openMapFromEditor(tripId: String) = intent(AppNavigationIntent.OpenMapFromEditor(tripId))

    fun recordFeedTripSocial(
        tripId: String,
        social: FeedSocialDto,
    ) = intent(AppNavigationIntent.RecordFeedTripSocial(tripId = tripId, social = social))

    fun recordFeedTripDeleted(tripId: String) = intent(AppNavigationIntent.RecordFeedTripDeleted(tripId))

    fun consumeFeedTripSocialUpdate() = intent(AppNavigationIntent.ConsumeFeedTripSocialUpdate)

    fun openFriends() = intent(AppNavigationIntent.OpenFriends)

    fun closeFriends() = intent(AppNavigationIntent.CloseFriends)

    fun closeLocalTripMap() = intent(AppNavigationIntent.CloseLocalTripMap)

    fun closeTripEditor() = intent(AppNavigationIntent.CloseTripEditor)

    fun closeFeedTrip() = intent(AppNavigationIntent.CloseFeedTrip)

    object Factory : ViewModelProvider.Factory {
        // Ignores modelClass and always returns an AppNavigationViewModel cast to T, so it may
        // only be asked for this class. Each call creates its own new container.
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return AppNavigationViewModel(AppNavigationContainer()) as T
        }
    }
}
