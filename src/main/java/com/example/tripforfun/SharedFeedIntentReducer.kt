package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIIntent
import pro.respawn.flowmvi.api.PipelineContext

private class SharedFeedIntentReducer(
    private val consume: Boolean,
    private val container: SharedFeedContainer
) {
    suspend operator fun invoke(it: PipelineContext<SharedFeedState, Nothing, SharedFeedIntent>, intent: MVIIntent): MVIIntent? {
        // The cast is unchecked, so any intent that is not a SharedFeedIntent throws
        // ClassCastException here instead of being passed on.
        when (val action = intent as SharedFeedIntent) {
            is SharedFeedIntent.Refresh -> container.refresh(it, action.showSpinner)
            // Resuming always refreshes without a spinner.
            SharedFeedIntent.Resumed -> container.refresh(it, showSpinner = false)
            is SharedFeedIntent.SelectContentTab -> it.updateState {
                // Outside a success state the intent leaves state untouched, and so do the other
                // isSuccess guards below.
                if (isSuccess) {
                    // Both gallery pagers are cleared so the new tab does not reuse pages built
                    // for the previous one.
                    copy(
                        selectedTab = action.tab,
                        mediaGalleryTilePager = null,
                        mediaGalleryNoticeTilePager = null,
                    )
                } else {
                    this
                }
            }
            is SharedFeedIntent.SelectAudienceScope -> container.selectAudienceScope(it, action.scope)
            SharedFeedIntent.LoadMoreTrips -> it.updateState {
                // Each call widens the window by one page, so a limit of one page becomes two
                // pages.
                if (isSuccess) copy(tripFeedLimit = tripFeedLimit + SharedFeedPageSize) else this
            }
            SharedFeedIntent.LoadMorePlaces -> it.updateState {
                if (isSuccess) copy(placeFeedLimit = placeFeedLimit + SharedFeedPageSize) else this
            }
            is SharedFeedIntent.SelectTripTypeFilter -> container.selectTripTypeFilter(it, action.tripType)
            is SharedFeedIntent.SelectTripsViewMode -> it.updateState {
                // A new view mode starts again from a single page.
                if (isSuccess) copy(tripsViewMode = action.mode, tripFeedLimit = SharedFeedPageSize) else this
            }
            is SharedFeedIntent.SelectMapTrip -> it.updateState {
                if (isSuccess) {
                    // associateBy keeps the last item for a repeated recordId, so duplicates in
                    // trips resolve to the later entry.
                    val feedById = trips.associateBy(TripFeedItem::recordId)
                    // An unknown or null trip id yields an empty list rather than failing.
                    val reopened = action.tripId?.let(feedById::get)?.reopenForApplicableMedia().orEmpty()
                    copy(
                        selectedMapTripId = action.tripId,
                        reopenedMapTrips = if (action.tripId == null) {
                            emptyList()
                        } else {
                            // Newly reopened trips go before the ones already held, then the
                            // combined list is ordered and capped at reopenedMapTripLimit.
                            firstMapTripsFirst(action.tripId, reopened + reopenedMapTrips).take(reopenedMapTripLimit)
                        },
                    )
                } else {
                    this
                }
            }
            is SharedFeedIntent.ToggleTripCategory -> container.toggleTripCategory(it, action.category)
            is SharedFeedIntent.SelectTripDistanceFilter -> container.selectTripDistanceFilter(it, action.filter)
            is SharedFeedIntent.SelectTripSort -> container.selectTripSort(it, action.sort)
            is SharedFeedIntent.ToggleTripsOnlyWithPhotos -> container.toggleTripsOnlyWithPhotos(it, action.enabled)
            is SharedFeedIntent.UpdateTripsSearchQuery -> container.updateTripsSearchQuery(it, action.value)
            is SharedFeedIntent.UpdatePlacesSearchQuery -> container.updatePlacesSearchQuery(it, action.value)
            is SharedFeedIntent.TogglePlaceCategory -> container.togglePlaceCategory(it, action.category)
            is SharedFeedIntent.SelectPlaceDistanceFilter -> container.selectPlaceDistanceFilter(it, action.filter)
            is SharedFeedIntent.SelectPlaceSort -> container.selectPlaceSort(it, action.sort)
            is SharedFeedIntent.PlaceLocationPermissionResult -> container.onPlaceLocationPermissionResult(
                it,
                action.targetTab,
                action.distanceFilter,
                action.sort,
                action.granted,
            )
            is SharedFeedIntent.TogglePlacesOnlyWithPhotos -> container.togglePlacesOnlyWithPhotos(it, action.enabled)
            is SharedFeedIntent.TogglePlacesOnlyWithCollections -> container.togglePlacesOnlyWithCollections(it, action.enabled)
            is SharedFeedIntent.SelectPlacesViewMode -> it.updateState {
                // Same reset as for trips: switching mode shrinks the place window back to one
                // page.
                if (isSuccess) copy(placesViewMode = action.mode, placeFeedLimit = SharedFeedPageSize) else this
            }
            is SharedFeedIntent.OpenPlaceDetail -> container.openPlaceDetail(it, action.placeId)
            SharedFeedIntent.ClosePlaceDetail -> it.updateState {
                // The sheet goes back to Loading so a later open does not show the last profile.
                if (isSuccess) copy(
                    selectedPlaceId = null,
                    placeSheetState = PlaceProfileSheetState.Loading,
                ) else this
            }
            is SharedFeedIntent.SelectMapPlace -> it.updateState {
                if (isSuccess) {
                    copy(
                        selectedMapPlaceId = action.placeId,
                        selectedPlaceId = action.placeId ?: selectedPlaceId,
                        placeSheetState = action.placeId
                            ?.let(container::buildPlaceProfileState)
                            ?: PlaceProfileSheetState.Loading,
                    )
                } else {
                    this
                }
            }
            is SharedFeedIntent.RetryPendingTrip -> container.retryPendingTrip(it, action.tripId)
            is SharedFeedIntent.CancelPendingTrip -> container.cancelPendingTrip(it, action.tripId)
            is SharedFeedIntent.DeleteOwnTrip -> container.deleteOwnTrip(it, action.tripId)
            is SharedFeedIntent.ToggleTripLike -> container.toggleTripLike(it, action.tripId)
            is SharedFeedIntent.ToggleTripSave -> container.toggleTripSave(it, action.tripId)
            is SharedFeedIntent.ToggleTripRecommend -> container.toggleTripRecommend(it, action.tripId)
            is SharedFeedIntent.ToggleTripVerifiedVisit -> container.toggleTripVerifiedVisit(it, action.tripId)
            is SharedFeedIntent.ShowTripLikeUsers -> container.showTripLikeUsers(it, action.tripId)
            // Unlike most cases, this applies in any state, with no isSuccess check, as do the
            // other dismiss and close intents.
            SharedFeedIntent.DismissTripLikeUsers -> it.updateState { copy(likeUsersSheet = null) }
            is SharedFeedIntent.OpenTripComments -> container.openTripComments(it, action.tripId)
            SharedFeedIntent.DismissTripComments -> it.updateState { copy(commentsSheet = null) }
            is SharedFeedIntent.UpdateCommentDraft -> it.updateState {
                // With no comments sheet open the draft is dropped and the sheet stays null.
                copy(commentsSheet = commentsSheet?.copy(draft = action.value))
            }
            SharedFeedIntent.SubmitComment -> container.submitComment(it)
            is SharedFeedIntent.DeleteComment -> container.deleteComment(it, action.commentId)
            SharedFeedIntent.LoadMoreComments -> container.loadMoreComments(it)
            is SharedFeedIntent.ApplyTripSocial -> container.applyTripSocial(it, action.tripId, action.social)
            is SharedFeedIntent.PendingTripsChanged -> container.onPendingTripsChanged(it, action.pendingTrips)
            is SharedFeedIntent.RemoteFeedChanged -> container.onRemoteFeedChanged(it, action.trips)
            is SharedFeedIntent.OpenGallery -> container.openGallery(
                it,
                action.title,
                action.photos,
                action.initialIndex,
            )
            is SharedFeedIntent.OpenTripGallery -> container.openTripGallery(
                it,
                action.tripId,
                action.title,
                action.initialIndex,
            )
            is SharedFeedIntent.LoadTripGalleryPreview -> container.loadTripGalleryPreview(
                it,
                action.tripId,
                action.minPhotoCount,
            )
            SharedFeedIntent.CloseGallery -> it.updateState { copy(galleryState = null) }
            is SharedFeedIntent.ShowSyncError -> it.updateState {
                // Showing an error also closes any open gallery.
                copy(syncErrorMessage = action.message, galleryState = null)
            }
            SharedFeedIntent.DismissSyncError -> it.updateState { copy(syncErrorMessage = null) }
            is SharedFeedIntent.SaveToBuilder -> container.saveToBuilder(it, action.tripId)
            is SharedFeedIntent.SavePlaceToBuilder -> container.savePlaceToBuilder(it, action.placeId)
            is SharedFeedIntent.SavePlaceToMyPlaces -> container.savePlaceToMyPlaces(it, action.placeId)
        }
        // A consumed intent yields null; otherwise it is passed on unchanged.
        return intent.takeUnless { consume }
    }
}
