/*
 * Holds everything the feed trip detail screen shows as one MVIState value. The default instance
 * is a loading screen with no trip, selection or sheet open. Two computed properties derive
 * builder-route eligibility and ownership from the stored fields.
 */
package com.example.tripforfun

import androidx.compose.runtime.Immutable
import pro.respawn.flowmvi.api.MVIState

/**
 * Compose treats this class as unchanging after construction, so each update must build a new
 * instance with copy().
 */
@Immutable
data class FeedTripDetailUiState(
    val isLoading: Boolean = true,
    val isSavingToBuilder: Boolean = false,
    val isSavingSegmentToBuilder: Boolean = false,
    val isSavingPoiToBuilder: Boolean = false,
    val isDeleting: Boolean = false,
    val isReactingLike: Boolean = false,
    val isReactingSave: Boolean = false,
    val isReactingRecommend: Boolean = false,
    val isReactingVerifiedVisit: Boolean = false,
    val showDeleteConfirm: Boolean = false,
    val currentUserId: String? = null,
    val remoteTrip: RemoteTrip? = null,
    val tripInfo: TripInfo? = null,
    val tripType: TripType = TripType.BY_CAR,
    val galleryPhotos: List<RemotePoi> = emptyList(),
    val selectedPoiIndex: Int? = null,
    val poiFocusRequestKey: Int = 0,
    val gallerySheetState: GallerySheetState = GallerySheetState.PEEK,
    val galleryFocusedPhotoKey: String? = null,
    val isSegmentSelectionMode: Boolean = false,
    val activeSegmentHandle: FeedTripSegmentHandle = FeedTripSegmentHandle.START,
    val isSegmentHandleDragging: Boolean = false,
    val segmentStartIndex: Int = 0,
    val segmentEndIndex: Int = 0,
    val errorMessage: FeedMessage? = null,
    val likeUsersSheet: FeedReactionUsersSheetState? = null,
    val commentsSheet: FeedCommentsSheetState? = null,
) : MVIState {
    // A route needs at least two points with valid coordinates
    val canUseRouteInBuilder: Boolean
        get() = tripInfo?.trackPoints.orEmpty().count { it.hasValidCoordinates() } >= 2

    /**
     * The null check is needed: with no user and no trip, remoteTrip?.userId == currentUserId
     * compares null to null and would be true.
     */
    val isOwnTrip: Boolean
        get() = currentUserId != null && remoteTrip?.userId == currentUserId
}
