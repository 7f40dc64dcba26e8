/*
 * Holds one immutable snapshot of the shared feed screen as a FlowMVI state, covering both the
 * trips and places tabs. It carries the loaded lists, the active tab and audience scope, per-tab
 * filters, sort and view mode, and the currently opened detail, map pin, gallery, dialog and
 * bottom sheets. Being a data class, it can be changed only by building a new instance with copy.
 * Nullable fields mean nothing is open or no error is shown. Sets of ids mark items with an action
 * in progress; a set keeps each id once, however often it is added.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIState

/**
 * A default instance starts with isLoading true, the TRIPS tab, the ALL scope, no errors,
 * newest-first sorting, list view and the whole-Lithuania distance filter. Its visible limits
 * start at 10 trips and 18 places. Trips and places each have their own search query, categories,
 * distance filter, sort, photo flag and view mode, so one tab's filters are stored apart from the
 * other's.
 */
data class SharedFeedUiState(
    val selectedContentTab: FeedContentTab = FeedContentTab.TRIPS,
    val audienceScope: FeedAudienceScope = FeedAudienceScope.ALL,
    val trips: List<RemoteTripSummary> = emptyList(),
    val places: List<PublicPlaceFeedItem> = emptyList(),
    val pendingTrips: List<PendingFeedTrip> = emptyList(),
    val currentUserId: String? = null,
    val visibleTripLimit: Int = 10,
    val visiblePlaceLimit: Int = 18,
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val tripsErrorMessage: FeedMessage? = null,
    val placesErrorMessage: FeedMessage? = null,
    val selectedTripType: TripType? = null,
    val selectedTripCategories: Set<PublicPlaceCategory> = emptySet(),
    val selectedTripDistanceFilter: PublicPlaceDistanceFilter = PublicPlaceDistanceFilter.ALL_LITHUANIA,
    val selectedTripSort: PublicPlaceSort = PublicPlaceSort.NEWEST,
    val tripsOnlyWithPhotos: Boolean = false,
    val tripsSearchQuery: String = "",
    val tripsViewMode: PlacesViewMode = PlacesViewMode.LIST,
    val selectedMapTrip: RemoteTripSummary? = null,
    val placesSearchQuery: String = "",
    val selectedPlaceCategories: Set<PublicPlaceCategory> = emptySet(),
    val selectedDistanceFilter: PublicPlaceDistanceFilter = PublicPlaceDistanceFilter.ALL_LITHUANIA,
    val selectedPlaceSort: PublicPlaceSort = PublicPlaceSort.NEWEST,
    val placesOnlyWithPhotos: Boolean = false,
    val placesOnlyWithCollections: Boolean = false,
    val placesViewMode: PlacesViewMode = PlacesViewMode.LIST,
    val isResolvingPlaceLocation: Boolean = false,
    val placeDistanceAnchor: FeedUserLocation? = null,
    val selectedPlaceDetail: PublicPlaceFeedItem? = null,
    val selectedMapPlace: PublicPlaceFeedItem? = null,
    val selectedGallery: FeedGallerySelection? = null,
    val syncErrorDialog: TripSyncFailure? = null,
    val reactingTripIds: Set<String> = emptySet(),
    val reactingSaveTripIds: Set<String> = emptySet(),
    val reactingRecommendTripIds: Set<String> = emptySet(),
    val reactingVerifiedVisitTripIds: Set<String> = emptySet(),
    val savingToBuilderTripIds: Set<String> = emptySet(),
    val deletingTripIds: Set<String> = emptySet(),
    val savingToBuilderPlaceIds: Set<String> = emptySet(),
    val savingToMyPlacesPlaceIds: Set<String> = emptySet(),
    val savedPlaceIds: Set<String> = emptySet(),
    val likeUsersSheet: FeedReactionUsersSheetState? = null,
    val commentsSheet: FeedCommentsSheetState? = null,
) : MVIState
