/*
 * Routes each feed intent to its handler inside a FlowMVI pipeline context, and then decides
 * whether the intent is passed on. The incoming MVIIntent is cast to SharedFeedIntent, and a when
 * on its subtype dispatches it. Some branches rewrite the state directly through updateState with
 * a pure helper or a copy. Other branches call operations on the container or on the pipeline
 * context, and those operations may suspend. The result of the when is discarded, so the return
 * value depends only on the consume flag.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIIntent
import pro.respawn.flowmvi.api.PipelineContext

/**
 * consume is fixed when the reducer is built, so the same keep-or-drop choice applies to every
 * intent it handles. The container supplies most non-trivial operations, and some helpers such as
 * selectMapTripById also receive it.
 */
internal class SharedFeedIntentReducer(
    private val consume: Boolean,
    private val container: SharedFeedContainer
) {
    /**
     * Declared as an operator so it can be called like a function, as reducer(context, intent).
     * Inside with(container), the container is the implicit receiver for the whole body, so its
     * members can be called without qualification.
     */
    suspend operator fun invoke(it: PipelineContext<SharedFeedUiState, SharedFeedIntent, SharedFeedAction>, intent: MVIIntent): MVIIntent? = with(container) {
        // The unchecked cast is a precondition: any MVIIntent that is not a SharedFeedIntent
        // throws ClassCastException before any state changes.
        when (val action = intent as SharedFeedIntent) {
            is SharedFeedIntent.Refresh -> container.refresh(it, action.showSpinner)
            // Resumed reuses the same refresh path as Refresh but always passes false for the
            // spinner, so coming back to the screen reloads without showing the spinner. Refresh
            // lets the sender choose.
            SharedFeedIntent.Resumed -> container.refresh(it, showSpinner = false)
            is SharedFeedIntent.SelectContentTab -> it.updateState { SelectContentTabUpdate(action)(this) }
            is SharedFeedIntent.SelectAudienceScope -> container.selectAudienceScope(it, action.scope)
            // Each call widens the window by one page.
            SharedFeedIntent.LoadMoreTrips -> it.updateState { widenVisibleTripLimit(this) }
            // Places keep their own visible limit, so loading more places does not change how many
            // trips are shown.
            SharedFeedIntent.LoadMorePlaces -> it.updateState { widenVisiblePlaceLimit(this) }
            is SharedFeedIntent.SelectTripTypeFilter -> container.selectTripTypeFilter(it, action.tripType)
            is SharedFeedIntent.SelectTripsViewMode -> it.updateState { applyTripsViewMode(this, action) }
            // An unknown or null trip id leaves no trip selected rather than failing.
            is SharedFeedIntent.SelectMapTrip -> it.updateState { selectMapTripById(this, action, container) }
            is SharedFeedIntent.ToggleTripCategory -> container.toggleTripCategory(it, action.category)
            is SharedFeedIntent.SelectTripDistanceFilter -> it.selectTripDistanceFilter(action.filter)
            is SharedFeedIntent.SelectTripSort -> it.selectTripSort(action.sort)
            is SharedFeedIntent.ToggleTripsOnlyWithPhotos -> it.toggleTripsOnlyWithPhotos(action.enabled)
            is SharedFeedIntent.UpdateTripsSearchQuery -> it.updateTripsSearchQuery(action.value)
            is SharedFeedIntent.UpdatePlacesSearchQuery -> it.updatePlacesSearchQuery(action.value)
            is SharedFeedIntent.TogglePlaceCategory -> container.togglePlaceCategory(it, action.category)
            is SharedFeedIntent.SelectPlaceDistanceFilter -> container.selectPlaceDistanceFilter(it, action.filter)
            is SharedFeedIntent.SelectPlaceSort -> container.selectPlaceSort(it, action.sort)
            is SharedFeedIntent.PlaceLocationPermissionResult -> it.onPlaceLocationPermissionResult(
                action.targetTab,
                action.distanceFilter,
                action.sort,
                action.granted,
            )
            is SharedFeedIntent.TogglePlacesOnlyWithPhotos -> it.togglePlacesOnlyWithPhotos(action.enabled)
            is SharedFeedIntent.TogglePlacesOnlyWithCollections -> it.togglePlacesOnlyWithCollections(action.enabled)
            is SharedFeedIntent.SelectPlacesViewMode -> it.updateState { applyPlacesViewMode(this, action) }
            is SharedFeedIntent.OpenPlaceDetail -> it.openPlaceDetail(action.placeId)
            // Closing clears the detail so a later open does not show the last place.
            SharedFeedIntent.ClosePlaceDetail -> it.updateState { copy(selectedPlaceDetail = null) }
            is SharedFeedIntent.SelectMapPlace -> it.updateState { SelectMapPlaceUpdate(action, container).update(this) }
            is SharedFeedIntent.RetryPendingTrip -> it.retryPendingTrip(action.tripId)
            is SharedFeedIntent.CancelPendingTrip -> it.cancelPendingTrip(action.tripId)
            is SharedFeedIntent.DeleteOwnTrip -> it.deleteOwnTrip(action.tripId)
            is SharedFeedIntent.ToggleTripLike -> it.toggleTripLike(action.tripId)
            is SharedFeedIntent.ToggleTripSave -> container.toggleTripSave(it, action.tripId)
            is SharedFeedIntent.ToggleTripRecommend -> it.toggleTripRecommend(action.tripId)
            is SharedFeedIntent.ToggleTripVerifiedVisit -> it.toggleTripVerifiedVisit(action.tripId)
            is SharedFeedIntent.ShowTripLikeUsers -> it.showTripLikeUsers(action.tripId)
            // Dismiss and close intents apply in any state.
            SharedFeedIntent.DismissTripLikeUsers -> it.updateState { copy(likeUsersSheet = null) }
            is SharedFeedIntent.OpenTripComments -> it.openTripComments(action.tripId)
            // Like the likes sheet above, dismissing the comments sheet only nulls its field and
            // leaves the other state untouched.
            SharedFeedIntent.DismissTripComments -> it.updateState { copy(commentsSheet = null) }
            is SharedFeedIntent.UpdateCommentDraft -> it.updateState { applyCommentDraft(this, action) }
            // SubmitComment carries no payload, unlike UpdateCommentDraft, which writes the draft
            // into state through applyCommentDraft.
            SharedFeedIntent.SubmitComment -> it.submitComment()
            is SharedFeedIntent.DeleteComment -> container.deleteComment(it, action.commentId)
            // LoadMoreComments also carries no payload, so the container works out what to fetch
            // next on its own.
            SharedFeedIntent.LoadMoreComments -> container.loadMoreComments(it)
            is SharedFeedIntent.ApplyTripSocial -> it.applyTripSocial(action.tripId, action.social)
            is SharedFeedIntent.PendingTripsChanged -> it.onPendingTripsChanged(action.pendingTrips)
            is SharedFeedIntent.RemoteFeedChanged -> it.onRemoteFeedChanged(action.trips)
            is SharedFeedIntent.OpenGallery -> it.openGallery(
                action.title,
                action.photos,
                action.initialIndex,
            )
            is SharedFeedIntent.OpenTripGallery -> it.openTripGallery(
                action.tripId,
                action.title,
                action.initialIndex,
            )
            is SharedFeedIntent.LoadTripGalleryPreview -> it.loadTripGalleryPreview(
                action.tripId,
                action.minPhotoCount,
            )
            // CloseGallery nulls selectedGallery. The ShowSyncError branch below also nulls it
            // after showSyncErrorDialog builds the dialog state, so this reducer never leaves a
            // gallery open under the error dialog.
            SharedFeedIntent.CloseGallery -> it.updateState { copy(selectedGallery = null) }
            is SharedFeedIntent.ShowSyncError -> it.updateState { showSyncErrorDialog(this, action).copy(selectedGallery = null) }
            // Dismissing the error goes through dismissSyncErrorDialog and does not bring back the
            // gallery that ShowSyncError closed.
            SharedFeedIntent.DismissSyncError -> it.updateState { dismissSyncErrorDialog(this) }
            is SharedFeedIntent.SaveToBuilder -> it.saveToBuilder(action.tripId)
            is SharedFeedIntent.SavePlaceToBuilder -> it.savePlaceToBuilder(action.placeId)
            is SharedFeedIntent.SavePlaceToMyPlaces -> it.savePlaceToMyPlaces(action.placeId)
        }
        // A consumed intent yields null; otherwise it is passed on unchanged.
        intent.takeUnless { consume }
    }
}
