package com.example.tripforfun

import android.content.Context
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.flow.StateFlow
import pro.respawn.flowmvi.android.ContainerViewModel

/**
 * Thin adapter: every public method only wraps its arguments in a SharedFeedIntent and sends it to
 * the container. State and side effects live in the container.
 */
class SharedFeedViewModel(
    container: SharedFeedContainer,
) : ContainerViewModel<SharedFeedContainer, SharedFeedUiState, SharedFeedIntent, SharedFeedAction>(container) {
    /**
     * Exposes the container's states for the UI to collect. The ViewModel holds no state of its
     * own.
     */
    val uiState: StateFlow<SharedFeedUiState> = states

    /**
     * Shows the spinner unless the caller passes false.
     */
    fun refresh(showSpinner: Boolean = true) = intent(SharedFeedIntent.Refresh(showSpinner))
    fun onResume() = intent(SharedFeedIntent.Resumed)
    fun selectContentTab(tab: FeedContentTab) = intent(SharedFeedIntent.SelectContentTab(tab))
    fun selectAudienceScope(scope: FeedAudienceScope) = intent(SharedFeedIntent.SelectAudienceScope(scope))
    fun loadMoreTrips() = intent(SharedFeedIntent.LoadMoreTrips)
    fun loadMorePlaces() = intent(SharedFeedIntent.LoadMorePlaces)
    fun selectTripTypeFilter(tripType: TripType?) = intent(SharedFeedIntent.SelectTripTypeFilter(tripType))
    fun selectTripsViewMode(mode: PlacesViewMode) = intent(SharedFeedIntent.SelectTripsViewMode(mode))
    fun selectMapTrip(tripId: String?) = intent(SharedFeedIntent.SelectMapTrip(tripId))
    fun toggleTripCategory(category: PublicPlaceCategory) = intent(SharedFeedIntent.ToggleTripCategory(category))
    fun selectTripDistanceFilter(filter: PublicPlaceDistanceFilter) = intent(SharedFeedIntent.SelectTripDistanceFilter(filter))
    fun selectTripSort(sort: PublicPlaceSort) = intent(SharedFeedIntent.SelectTripSort(sort))
    fun toggleTripsOnlyWithPhotos(enabled: Boolean) = intent(SharedFeedIntent.ToggleTripsOnlyWithPhotos(enabled))
    fun updateTripsSearchQuery(value: String) = intent(SharedFeedIntent.UpdateTripsSearchQuery(value))
    fun updatePlacesSearchQuery(value: String) = intent(SharedFeedIntent.UpdatePlacesSearchQuery(value))
    fun togglePlaceCategory(category: PublicPlaceCategory) = intent(SharedFeedIntent.TogglePlaceCategory(category))
    fun selectPlaceDistanceFilter(filter: PublicPlaceDistanceFilter) = intent(SharedFeedIntent.SelectPlaceDistanceFilter(filter))
    fun selectPlaceSort(sort: PublicPlaceSort) = intent(SharedFeedIntent.SelectPlaceSort(sort))
    /**
     * The target tab, filter and sort are passed through as given, nulls included. The container
     * decides what to apply from them and from the granted flag.
     */
    fun onPlaceLocationPermissionResult(
        targetTab: FeedContentTab,
        distanceFilter: PublicPlaceDistanceFilter?,
        sort: PublicPlaceSort?,
        granted: Boolean,
    ) = intent(
        SharedFeedIntent.PlaceLocationPermissionResult(targetTab, distanceFilter, sort, granted),
    )
    fun togglePlacesOnlyWithPhotos(enabled: Boolean) = intent(SharedFeedIntent.TogglePlacesOnlyWithPhotos(enabled))
    fun togglePlacesOnlyWithCollections(enabled: Boolean) = intent(SharedFeedIntent.TogglePlacesOnlyWithCollections(enabled))
    fun selectPlacesViewMode(mode: PlacesViewMode) = intent(SharedFeedIntent.SelectPlacesViewMode(mode))
    fun openPlaceDetail(placeId: String) = intent(SharedFeedIntent.OpenPlaceDetail(placeId))
    fun closePlaceDetail() = intent(SharedFeedIntent.ClosePlaceDetail)
    fun selectMapPlace(placeId: String?) = intent(SharedFeedIntent.SelectMapPlace(placeId))
    fun retryPendingTrip(tripId: String) = intent(SharedFeedIntent.RetryPendingTrip(tripId))
    fun cancelPendingTrip(tripId: String) = intent(SharedFeedIntent.CancelPendingTrip(tripId))
    fun deleteOwnTrip(tripId: String) = intent(SharedFeedIntent.DeleteOwnTrip(tripId))
    fun toggleTripLike(tripId: String) = intent(SharedFeedIntent.ToggleTripLike(tripId))
    fun toggleTripSave(tripId: String) = intent(SharedFeedIntent.ToggleTripSave(tripId))
    fun toggleTripRecommend(tripId: String) = intent(SharedFeedIntent.ToggleTripRecommend(tripId))
    fun toggleTripVerifiedVisit(tripId: String) = intent(SharedFeedIntent.ToggleTripVerifiedVisit(tripId))
    fun showTripLikeUsers(tripId: String) = intent(SharedFeedIntent.ShowTripLikeUsers(tripId))
    fun dismissTripLikeUsers() = intent(SharedFeedIntent.DismissTripLikeUsers)
    fun openTripComments(tripId: String) = intent(SharedFeedIntent.OpenTripComments(tripId))
    fun dismissTripComments() = intent(SharedFeedIntent.DismissTripComments)
    fun updateCommentDraft(value: String) = intent(SharedFeedIntent.UpdateCommentDraft(value))
    fun submitComment() = intent(SharedFeedIntent.SubmitComment)
    fun deleteComment(commentId: String) = intent(SharedFeedIntent.DeleteComment(commentId))
    fun loadMoreComments() = intent(SharedFeedIntent.LoadMoreComments)
    fun applyTripSocial(tripId: String, social: FeedSocialDto) =
        intent(SharedFeedIntent.ApplyTripSocial(tripId, social))
    /**
     * initialIndex is forwarded unchecked, so range handling is left to the container.
     */
    fun openGallery(title: String, photos: List<RemotePoi>, initialIndex: Int) =
        intent(SharedFeedIntent.OpenGallery(title, photos, initialIndex))
    fun openTripGallery(tripId: String, title: String, initialIndex: Int = 0) =
        intent(SharedFeedIntent.OpenTripGallery(tripId, title, initialIndex))
    /**
     * Asks for at least 4 photos unless the caller gives another count.
     */
    fun loadTripGalleryPreview(tripId: String, minPhotoCount: Int = 4) =
        intent(SharedFeedIntent.LoadTripGalleryPreview(tripId, minPhotoCount))
    fun closeGallery() = intent(SharedFeedIntent.CloseGallery)
    fun showSyncError(failure: TripSyncFailure) = intent(SharedFeedIntent.ShowSyncError(failure))
    fun dismissSyncError() = intent(SharedFeedIntent.DismissSyncError)
    fun saveToBuilder(tripId: String) = intent(SharedFeedIntent.SaveToBuilder(tripId))
    fun savePlaceToBuilder(placeId: String) = intent(SharedFeedIntent.SavePlaceToBuilder(placeId))
    fun savePlaceToMyPlaces(placeId: String) = intent(SharedFeedIntent.SavePlaceToMyPlaces(placeId))

    /**
     * Only the application context goes to the container, so the ViewModel never keeps an Activity
     * alive.
     */
    class Factory(private val context: Context) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : androidx.lifecycle.ViewModel> create(modelClass: Class<T>): T {
            val appContext = context.applicationContext
            @Suppress("UNCHECKED_CAST")
            return SharedFeedViewModel(SharedFeedContainer(appContext)) as T
        }
    }
}
