/*
 * Forwards each public call to the FeedTripDetailContainer as exactly one FeedTripDetailIntent
 * through ContainerViewModel's intent(), so all state changes and one-off actions come from the
 * container rather than from this class. The UI state, intent and action types are fixed by the
 * ContainerViewModel type parameters. Arguments such as POI indices, comment text, handles and map
 * coordinates are passed through unchanged. The nested Factory is how the container gets its trip
 * id and start-up options.
 */
package com.example.tripforfun

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import pro.respawn.flowmvi.android.ContainerViewModel

internal class FeedTripDetailViewModel(
    container: FeedTripDetailContainer,
) : ContainerViewModel<
    FeedTripDetailContainer,
    FeedTripDetailUiState,
    FeedTripDetailIntent,
    FeedTripDetailAction,
    >(container = container) {

    /**
     * Builds the container from the application context rather than the given one, so the view
     * model never keeps an Activity context alive past its lifecycle. It also passes the optional
     * initial social counts and whether segment selection starts on.
     */
    class Factory(
        private val context: Context,
        private val tripId: String,
        private val initialSocial: FeedSocialDto? = null,
        private val initialSegmentSelection: Boolean = false,
    ) : ViewModelProvider.Factory {
        /**
         * modelClass is never checked, so the unchecked cast means this factory returns a
         * FeedTripDetailViewModel for whatever class is requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            FeedTripDetailViewModel(
                FeedTripDetailContainer(
                    context = context.applicationContext,
                    tripId = tripId,
                    initialSocial = initialSocial,
                    initialSegmentSelection = initialSegmentSelection,
                ),
            ) as T
    }

    fun reload() = intent(FeedTripDetailIntent.Reload)

    fun applyInitialSocial(social: FeedSocialDto) = intent(FeedTripDetailIntent.ApplyInitialSocial(social))

    fun saveToBuilder() = intent(FeedTripDetailIntent.SaveToBuilder)

    fun savePoiToBuilder(index: Int) = intent(FeedTripDetailIntent.SavePoiToBuilder(index))

    fun toggleLike() = intent(FeedTripDetailIntent.ToggleLike)

    fun toggleSave() = intent(FeedTripDetailIntent.ToggleSave)

    fun toggleRecommend() = intent(FeedTripDetailIntent.ToggleRecommend)

    fun toggleVerifiedVisit() = intent(FeedTripDetailIntent.ToggleVerifiedVisit)

    fun showTripLikeUsers() = intent(FeedTripDetailIntent.ShowTripLikeUsers)

    fun dismissTripLikeUsers() = intent(FeedTripDetailIntent.DismissTripLikeUsers)

    fun openComments() = intent(FeedTripDetailIntent.OpenComments)

    fun dismissComments() = intent(FeedTripDetailIntent.DismissComments)

    fun updateCommentDraft(value: String) = intent(FeedTripDetailIntent.UpdateCommentDraft(value))

    fun submitComment() = intent(FeedTripDetailIntent.SubmitComment)

    fun deleteComment(commentId: String) = intent(FeedTripDetailIntent.DeleteComment(commentId))

    fun loadMoreComments() = intent(FeedTripDetailIntent.LoadMoreComments)

    fun startSegmentSelection() = intent(FeedTripDetailIntent.StartSegmentSelection)

    fun cancelSegmentSelection() = intent(FeedTripDetailIntent.CancelSegmentSelection)

    fun saveSelectedSegmentToBuilder() = intent(FeedTripDetailIntent.SaveSelectedSegmentToBuilder)

    fun selectSegmentHandle(handle: FeedTripSegmentHandle) =
        intent(FeedTripDetailIntent.SelectSegmentHandle(handle))

    fun setDeleteConfirmVisible(visible: Boolean) = intent(FeedTripDetailIntent.SetDeleteConfirmVisible(visible))

    fun deleteTrip() = intent(FeedTripDetailIntent.DeleteTrip)

    fun beginSegmentHandleDrag(handle: FeedTripSegmentHandle) =
        intent(FeedTripDetailIntent.BeginSegmentHandleDrag(handle))

    fun moveSegmentHandleToNearestPoint(lat: Double, lon: Double) =
        intent(FeedTripDetailIntent.MoveSegmentHandleToNearestPoint(lat, lon))

    fun endSegmentHandleDrag() = intent(FeedTripDetailIntent.EndSegmentHandleDrag)

    /**
     * A null index can be sent, unlike focusPoi, which always takes a concrete index.
     */
    fun selectPoi(index: Int?) = intent(FeedTripDetailIntent.SelectPoi(index))

    fun focusPoi(index: Int) = intent(FeedTripDetailIntent.FocusPoi(index))

    fun openPoiPhoto(photoKey: String) = intent(FeedTripDetailIntent.OpenPoiPhoto(photoKey))

    fun setGallerySheetState(sheetState: GallerySheetState) =
        intent(FeedTripDetailIntent.SetGallerySheetState(sheetState))
}
