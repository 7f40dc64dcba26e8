/*
 * Declares the closed set of messages, as FlowMVI intents, that feed code can send and handle.
 * Because the interface is sealed, a `when` over SharedFeedIntent can be checked for
 * exhaustiveness by the compiler, so adding a case here forces each such `when` to handle it.
 * Cases without payload are data objects, each a single instance. Cases with payload are data
 * classes, whose fields are all a handler receives and whose equality compares those fields.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIIntent

internal sealed interface SharedFeedIntent : MVIIntent {
    /**
     * showSpinner defaults to true, so Refresh() and Refresh(true) are equal values.
     */
    data class Refresh(val showSpinner: Boolean = true) : SharedFeedIntent

    data object LoadMoreTrips : SharedFeedIntent
    data object LoadMorePlaces : SharedFeedIntent

    /**
     * Data class equality compares the lists element by element, so two intents built from equal
     * lists are equal.
     */
    data class RemoteFeedChanged(val trips: List<RemoteTripSummary>) : SharedFeedIntent
    data class PendingTripsChanged(val pendingTrips: List<PendingFeedTrip>) : SharedFeedIntent

    data class SelectAudienceScope(val scope: FeedAudienceScope) : SharedFeedIntent
    data class SelectContentTab(val tab: FeedContentTab) : SharedFeedIntent
    data class SelectPlacesViewMode(val mode: PlacesViewMode) : SharedFeedIntent

    data class UpdateTripsSearchQuery(val value: String) : SharedFeedIntent
    data class ToggleTripCategory(val category: PublicPlaceCategory) : SharedFeedIntent
    data class SelectTripSort(val sort: PublicPlaceSort) : SharedFeedIntent
    data class SelectTripDistanceFilter(val filter: PublicPlaceDistanceFilter) : SharedFeedIntent
    data class ToggleTripsOnlyWithPhotos(val enabled: Boolean) : SharedFeedIntent
    /**
     * tripType is nullable, so a handler must cover null as a value separate from every TripType.
     */
    data class SelectTripTypeFilter(val tripType: TripType?) : SharedFeedIntent

    data class UpdatePlacesSearchQuery(val value: String) : SharedFeedIntent
    data class TogglePlaceCategory(val category: PublicPlaceCategory) : SharedFeedIntent
    data class SelectPlaceSort(val sort: PublicPlaceSort) : SharedFeedIntent
    data class SelectPlaceDistanceFilter(val filter: PublicPlaceDistanceFilter) : SharedFeedIntent
    data class TogglePlacesOnlyWithPhotos(val enabled: Boolean) : SharedFeedIntent
    data class TogglePlacesOnlyWithCollections(val enabled: Boolean) : SharedFeedIntent

    /**
     * Nothing here range-checks initialIndex against photos, so a negative index or one at or past
     * photos.size can still be constructed.
     */
    data class OpenGallery(
        val title: String,
        val photos: List<RemotePoi>,
        val initialIndex: Int,
    ) : SharedFeedIntent
    data object CloseGallery : SharedFeedIntent

    /**
     * Unlike OpenGallery, this carries only tripId and title, with no photo list, and initialIndex
     * defaults to 0.
     */
    data class OpenTripGallery(
        val tripId: String,
        val title: String,
        val initialIndex: Int = 0,
    ) : SharedFeedIntent
    /**
     * minPhotoCount defaults to 4 and is not validated here, so zero or negative counts are
     * accepted.
     */
    data class LoadTripGalleryPreview(val tripId: String, val minPhotoCount: Int = 4) : SharedFeedIntent
    data class CancelPendingTrip(val tripId: String) : SharedFeedIntent
    data class RetryPendingTrip(val tripId: String) : SharedFeedIntent
    data object DismissSyncError : SharedFeedIntent
    data class ShowSyncError(val failure: TripSyncFailure) : SharedFeedIntent

    data class ApplyTripSocial(
        val tripId: String,
        val social: FeedSocialDto,
    ) : SharedFeedIntent
    data class ToggleTripLike(val tripId: String) : SharedFeedIntent
    data class ShowTripLikeUsers(val tripId: String) : SharedFeedIntent
    data object DismissTripLikeUsers : SharedFeedIntent
    data class ToggleTripVerifiedVisit(val tripId: String) : SharedFeedIntent
    data class ToggleTripRecommend(val tripId: String) : SharedFeedIntent
    data class DeleteComment(val commentId: String) : SharedFeedIntent
    data class OpenTripComments(val tripId: String) : SharedFeedIntent
    data object DismissTripComments : SharedFeedIntent
    data object LoadMoreComments : SharedFeedIntent
    data class UpdateCommentDraft(val value: String) : SharedFeedIntent
    data object SubmitComment : SharedFeedIntent
    data class ToggleTripSave(val tripId: String) : SharedFeedIntent
    data class SavePlaceToBuilder(val placeId: String) : SharedFeedIntent
    data class SavePlaceToMyPlaces(val placeId: String) : SharedFeedIntent
    data class SaveToBuilder(val tripId: String) : SharedFeedIntent
    data class DeleteOwnTrip(val tripId: String) : SharedFeedIntent

    data class OpenPlaceDetail(val placeId: String) : SharedFeedIntent
    data object ClosePlaceDetail : SharedFeedIntent
    /**
     * The permission answer travels together with the tab and the optional filter and sort
     * choices. distanceFilter and sort are each nullable on their own, so a handler may get
     * either, both or neither.
     */
    data class PlaceLocationPermissionResult(
        val targetTab: FeedContentTab,
        val distanceFilter: PublicPlaceDistanceFilter?,
        val sort: PublicPlaceSort?,
        val granted: Boolean,
    ) : SharedFeedIntent

    data class SelectTripsViewMode(val mode: PlacesViewMode) : SharedFeedIntent
    /**
     * tripId is nullable, so null is a valid payload distinct from any trip id; SelectMapPlace
     * follows the same rule for placeId.
     */
    data class SelectMapTrip(val tripId: String?) : SharedFeedIntent
    data class SelectMapPlace(val placeId: String?) : SharedFeedIntent

    data object Resumed : SharedFeedIntent
}
