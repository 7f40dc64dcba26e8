/*
 * Routes each feed trip detail intent to one handler inside the pipeline's reduce step. invoke
 * casts the incoming intent, picks one branch per intent type, and runs that branch with the
 * pipeline context so the handler can work on state. with(container) puts the container's members
 * in scope for those calls. The consume flag decides whether the intent goes on to later plugins
 * or stops here.
 */
package com.example.tripforfun

import pro.respawn.flowmvi.api.MVIIntent
import pro.respawn.flowmvi.api.PipelineContext

internal class FeedTripDetailIntentReducer(
    private val consume: Boolean,
    private val container: FeedTripDetailContainer,
) {
    /**
     * The matching branch always runs and finishes before the return, so the handler's work is
     * done whether the intent is then returned or dropped; the result is null when consume is true
     * and the original intent otherwise.
     */
    suspend operator fun invoke(
        context: PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>,
        intent: MVIIntent,
    ): MVIIntent? = with(container) {
        // The unchecked cast throws ClassCastException for any other intent type, so only this
        // screen's intents may reach the reducer.
        when (val tripIntent = intent as FeedTripDetailIntent) {
            // Reload and two other branches call container methods that take the context as an
            // argument rather than as a receiver.
            FeedTripDetailIntent.Reload -> container.loadTrip(context)
            is FeedTripDetailIntent.ApplyInitialSocial -> context.applyInitialSocial(tripIntent.social)
            FeedTripDetailIntent.SaveToBuilder -> context.saveToBuilder()
            is FeedTripDetailIntent.SavePoiToBuilder -> context.savePoiToBuilder(tripIntent.index)
            FeedTripDetailIntent.ToggleLike -> context.toggleLike()
            FeedTripDetailIntent.ToggleSave -> context.toggleSave()
            FeedTripDetailIntent.ToggleRecommend -> context.toggleRecommend()
            FeedTripDetailIntent.ToggleVerifiedVisit -> context.toggleVerifiedVisit()
            FeedTripDetailIntent.ShowTripLikeUsers -> context.showTripLikeUsers()
            // The dismiss branches change state inline through updateState instead of calling a
            // separate handler.
            FeedTripDetailIntent.DismissTripLikeUsers -> context.updateState { clearFeedTripSelection() }
            FeedTripDetailIntent.OpenComments -> context.openComments()
            FeedTripDetailIntent.DismissComments -> context.updateState { copy(commentsSheet = null) }
            is FeedTripDetailIntent.UpdateCommentDraft -> context.updateState(storeUpdateCommentDraft(tripIntent))
            FeedTripDetailIntent.SubmitComment -> context.submitComment()
            is FeedTripDetailIntent.DeleteComment -> context.deleteComment(tripIntent.commentId)
            FeedTripDetailIntent.LoadMoreComments -> context.loadMoreComments()
            FeedTripDetailIntent.StartSegmentSelection -> context.startSegmentSelection()
            FeedTripDetailIntent.CancelSegmentSelection -> context.cancelSegmentSelection()
            FeedTripDetailIntent.SaveSelectedSegmentToBuilder -> context.saveSelectedSegmentToBuilder()
            is FeedTripDetailIntent.SelectSegmentHandle -> context.selectSegmentHandle(tripIntent.handle)
            is FeedTripDetailIntent.SetDeleteConfirmVisible -> container.setDeleteConfirmVisible(context, tripIntent.visible)
            FeedTripDetailIntent.DeleteTrip -> context.deleteTrip()
            is FeedTripDetailIntent.BeginSegmentHandleDrag -> context.beginSegmentHandleDrag(tripIntent.handle)
            is FeedTripDetailIntent.MoveSegmentHandleToNearestPoint ->
                context.moveSegmentHandleToNearestPoint(tripIntent.lat, tripIntent.lon)
            FeedTripDetailIntent.EndSegmentHandleDrag -> context.endSegmentHandleDrag()
            is FeedTripDetailIntent.SelectPoi -> context.selectPoi(tripIntent.index)
            is FeedTripDetailIntent.FocusPoi -> context.focusPoi(tripIntent.index)
            is FeedTripDetailIntent.OpenPoiPhoto -> context.openPoiPhoto(tripIntent.photoKey)
            is FeedTripDetailIntent.SetGallerySheetState -> container.setGallerySheetState(context, tripIntent.sheetState)
        }
        // A consumed intent is not passed on to the next plugin.
        intent.takeUnless { consume }
    }
}
