package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIIntent
import pro.respawn.flowmvi.api.PipelineContext

/**
 * Dispatches one detail-screen intent to its handler; consume decides whether that intent is
 * passed on to the next plugin.
 */
internal class FeedTripDetailIntentReducer(
    private val consume: Boolean,
    private val container: FeedTripDetailContainer,
) {
    /**
     * Returns only after the chosen handler call returns, so a later plugin sees the intent after
     * this one's work, not alongside it. Returns null when consume is true.
     */
    suspend operator fun invoke(
        context: PipelineContext<FeedTripDetailState, FeedTripDetailAction, FeedTripDetailIntent>,
        intent: MVIIntent,
    ): MVIIntent? {
        // Every intent reaching here must be a FeedTripDetailIntent: any other MVIIntent throws
        // ClassCastException before any handler runs.
        when (val tripIntent = intent as FeedTripDetailIntent) {
            FeedTripDetailIntent.Reload -> container.loadTrip(context)
            is FeedTripDetailIntent.ApplyInitialSocial -> container.applyInitialSocial(context, tripIntent.social)
            FeedTripDetailIntent.SaveToBuilder -> container.saveToBuilder(context)
            is FeedTripDetailIntent.SavePoiToBuilder -> container.savePoiToBuilder(context, tripIntent.index)
            FeedTripDetailIntent.ToggleLike -> container.toggleLike(context)
            FeedTripDetailIntent.ToggleSave -> container.toggleSave(context)
            FeedTripDetailIntent.ToggleRecommend -> container.toggleRecommend(context)
            FeedTripDetailIntent.ToggleVerifiedVisit -> container.toggleVerifiedVisit(context)
            FeedTripDetailIntent.ShowTripLikeUsers -> container.showTripLikeUsers(context)
            // Closing the sheet is handled on the context directly and needs no container call.
            FeedTripDetailIntent.DismissTripLikeUsers -> context.dismissTripLikeUsersUpdate()
            FeedTripDetailIntent.OpenComments -> container.openComments(context)
            // Same as closing the like list: a context update with no container call.
            FeedTripDetailIntent.DismissComments -> context.dismissCommentsUpdate()
            is FeedTripDetailIntent.UpdateCommentDraft -> context.updateCommentDraftUpdate(tripIntent)
            FeedTripDetailIntent.SubmitComment -> container.submitComment(context)
            is FeedTripDetailIntent.DeleteComment -> container.deleteComment(context, tripIntent.commentId)
            FeedTripDetailIntent.LoadMoreComments -> container.loadMoreComments(context)
            FeedTripDetailIntent.StartSegmentSelection -> container.startSegmentSelection(context)
            FeedTripDetailIntent.CancelSegmentSelection -> container.cancelSegmentSelection(context)
            FeedTripDetailIntent.SaveSelectedSegmentToBuilder -> container.saveSelectedSegmentToBuilder(context)
            is FeedTripDetailIntent.SelectSegmentHandle -> container.selectSegmentHandle(context, tripIntent.handle)
            is FeedTripDetailIntent.SetDeleteConfirmVisible -> container.setDeleteConfirmVisible(context, tripIntent.visible)
            FeedTripDetailIntent.DeleteTrip -> container.deleteTrip(context)
            is FeedTripDetailIntent.BeginSegmentHandleDrag -> container.beginSegmentHandleDrag(context, tripIntent.handle)
            is FeedTripDetailIntent.MoveSegmentHandleToNearestPoint ->
                container.moveSegmentHandleToNearestPoint(context, tripIntent.lat, tripIntent.lon)
            FeedTripDetailIntent.EndSegmentHandleDrag -> container.endSegmentHandleDrag(context)
            is FeedTripDetailIntent.SelectPoi -> container.selectPoi(context, tripIntent.index)
            is FeedTripDetailIntent.FocusPoi -> container.focusPoi(context, tripIntent.index)
            is FeedTripDetailIntent.OpenPoiPhoto -> container.openPoiPhoto(context, tripIntent.photoKey)
            is FeedTripDetailIntent.SetGallerySheetState -> container.setGallerySheetState(context, tripIntent.sheetState)
        }
        // A consumed intent is not passed on to the next plugin.
        return intent.takeUnless { consume }
    }
}
