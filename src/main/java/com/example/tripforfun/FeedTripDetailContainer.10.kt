package com.example.tripforfun

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

internal class FeedTripDetailContainer(
    private val feedRepository: SharedFeedRepository,
) : Container<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction> {

    private suspend fun PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>.deleteComment(
        commentId: String
    ) {
        val cleanId = commentId.trim()
        if (cleanId.isBlank()) {
            return
        }
        val sheet = snapshot()?.commentsSheet ?: return
        // A delete for this comment is already in flight
        if (cleanId in sheet.deletingCommentIds) {
            return
        }
        // Captured before the suspend call so the result is applied to the sheet that issued the
        // delete.
        val objectId = sheet.objectKey.objectId
        // Marking the id before the network call makes a repeated tap return early at the
        // in-flight check.
        updateState { markCommentDeleting(cleanId) }

        val result = withContext(Dispatchers.IO) {
            feedRepository.deleteRemoteTripComment(cleanId)
        }
        updateState { applyDeleteResult(objectId, result, cleanId) }
        if (result.isSuccess) {
            // getOrThrow cannot throw here because isSuccess was checked.
            action(FeedTripDetailAction.SocialChanged(objectId, result.getOrThrow().social))
        }
    }

    private suspend fun PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>.startSegmentSelection() {
        var pointCount = -1
        var validCount = 0
        withState {
            // lastIndex is -1 for an empty list, so pointCount < 1 means fewer than two points.
            pointCount = playerPoints.lastIndex
            validCount = playerPoints.count { point -> point.mercatorX != null && point.mercatorY != null }
        }
        // Both checks are needed: five points with only one carrying Mercator coordinates still
        // shows the toast.
        if (pointCount < 1 || validCount < 2) {
            action(FeedTripDetailAction.ShowToast(FeedMessage.SegmentNotEnoughPoints))
            return
        }
        updateState { selectLastSegmentPoint(pointCount) }
    }

    private suspend fun PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>.selectSegmentHandle(
        handle: FeedTripSegmentHandle
    ) {
        updateState { selectHandle(handle) }
    }

    private suspend fun PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>.cancelSegmentSelection() {
        updateState { clearSegmentSelection() }
    }

    private suspend fun PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>.beginSegmentHandleDrag(
        handle: FeedTripSegmentHandle
    ) {
        updateState { startHandleDrag(handle) }
    }

    private suspend fun PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>.endSegmentHandleDrag() {
        updateState { stopHandleDrag() }
    }

    private suspend fun PipelineContext<FeedTripDetailUiState, FeedTripDetailIntent, FeedTripDetailAction>.moveSegmentHandleToNearestPoint(
        lat: Double,
        lon: Double
    ) {
        var points = emptyList<FeedPlaybackPoint>()
        var activeHandle = FeedTripSegmentHandle.START
        withState {
            points = playerPoints
            activeHandle = draggingSegmentHandle
        }
        if (points.size < 2) {
            return
        }
        val targetIndex = nearestRouteIndex(points, lat, lon) ?: return
        // The captured points list is passed along so targetIndex refers to the same list it was
        // computed from.
        updateState { moveHandleTo(points = points, activeHandle = activeHandle, targetIndex = targetIndex) }
    }
}
