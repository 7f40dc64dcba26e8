/*
 * Declares the closed set of actions a trip detail screen can send, each one a FlowMVI MVIIntent.
 * Because the interface is sealed, a when over these intents can be exhaustive without an else
 * branch. Parameterless actions are data objects, and actions that need input carry it as
 * constructor properties.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIIntent

sealed interface FeedTripDetailIntent : MVIIntent {
    /**
     * As a data object, each parameterless intent has one instance, equals itself, and prints its
     * own name in toString.
     */
    data object Reload : FeedTripDetailIntent
    /**
     * Unlike FocusPoi, the index is nullable, so this intent can be sent carrying no point.
     */
    data class SelectPoi(val index: Int?) : FeedTripDetailIntent
    data class FocusPoi(val index: Int) : FeedTripDetailIntent
    data class OpenPoiPhoto(val photoKey: String) : FeedTripDetailIntent
    data class SetGallerySheetState(val sheetState: GallerySheetState) : FeedTripDetailIntent
    data class ApplyInitialSocial(val social: FeedSocialDto) : FeedTripDetailIntent
    data object ToggleLike : FeedTripDetailIntent
    data object ShowTripLikeUsers : FeedTripDetailIntent
    data object DismissTripLikeUsers : FeedTripDetailIntent
    data object ToggleSave : FeedTripDetailIntent
    data object SaveToBuilder : FeedTripDetailIntent
    data object ToggleRecommend : FeedTripDetailIntent
    data object OpenComments : FeedTripDetailIntent
    data object DismissComments : FeedTripDetailIntent
    data object ToggleVerifiedVisit : FeedTripDetailIntent
    data class UpdateCommentDraft(val value: String) : FeedTripDetailIntent
    data object SubmitComment : FeedTripDetailIntent
    data class DeleteComment(val commentId: String) : FeedTripDetailIntent
    data object LoadMoreComments : FeedTripDetailIntent
    data object DeleteTrip : FeedTripDetailIntent
    /**
     * Carries the target visibility instead of flipping it, so sending the same value twice
     * requests the same state.
     */
    data class SetDeleteConfirmVisible(val visible: Boolean) : FeedTripDetailIntent
    data object StartSegmentSelection : FeedTripDetailIntent
    data object CancelSegmentSelection : FeedTripDetailIntent
    data class SelectSegmentHandle(val handle: FeedTripSegmentHandle) : FeedTripDetailIntent
    data class BeginSegmentHandleDrag(val handle: FeedTripSegmentHandle) : FeedTripDetailIntent
    /**
     * Carries raw latitude and longitude as Double values rather than a point index.
     */
    data class MoveSegmentHandleToNearestPoint(val lat: Double, val lon: Double) : FeedTripDetailIntent
    data object EndSegmentHandleDrag : FeedTripDetailIntent
    data class SavePoiToBuilder(val index: Int) : FeedTripDetailIntent
    data object SaveSelectedSegmentToBuilder : FeedTripDetailIntent
}
