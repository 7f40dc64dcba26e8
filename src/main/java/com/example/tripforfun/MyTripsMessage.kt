/*
 * Defines the closed set of outcomes the My Trips screen reports to the user: builder additions,
 * place publishing, sync states, and load or export failures. Only the two builder-added cases
 * carry a count.
 */
package com.example.tripforfun

import androidx.compose.runtime.Stable

sealed interface MyTripsMessage {
    @Stable
    data class TripAddedToBuilder(val count: Int) : MyTripsMessage
    @Stable data object TripAddToBuilderFailed : MyTripsMessage
    @Stable
    data class PlaceAddedToBuilder(val count: Int) : MyTripsMessage
    @Stable data object PlaceAddToBuilderFailed : MyTripsMessage
    @Stable data object PlacePublished : MyTripsMessage
    @Stable data object PlacePublishFailed : MyTripsMessage
    @Stable data object SyncPrepared : MyTripsMessage
    @Stable data object SyncFailed : MyTripsMessage
    @Stable data object SyncUpToDate : MyTripsMessage
    @Stable data object SyncNeedsSignIn : MyTripsMessage
    @Stable data object SyncBlockedForAccount : MyTripsMessage
    @Stable data object LoadFailed : MyTripsMessage
    @Stable data object ExportFailed : MyTripsMessage
}
