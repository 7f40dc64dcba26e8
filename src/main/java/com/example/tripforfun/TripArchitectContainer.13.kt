package com.example.tripforfun

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import pro.respawn.flowmvi.api.Container
import pro.respawn.flowmvi.api.PipelineContext

class TripArchitectContainer(
    private val appContext: Context,
) : Container<TripArchitectUiState, TripArchitectIntent, TripArchitectAction> {

    // Fills anchors that wait for the current location; returns false when no location could be resolved.
    private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.resolveCurrentAnchorsForPlanning(): Boolean {
        var needsCurrent = false
        withState {
            val hasStart = startAnchor != null && startAnchor.source != com.example.tripforfun.TripAnchorSource.PENDING_CURRENT
            val hasEnd = endAnchor != null && endAnchor.source != com.example.tripforfun.TripAnchorSource.PENDING_CURRENT
            val needsCurrentStart = startAnchor?.source == com.example.tripforfun.TripAnchorSource.PENDING_CURRENT || (startAnchor == null && !hasStart)
            val needsCurrentEnd = endAnchor?.source == com.example.tripforfun.TripAnchorSource.PENDING_CURRENT || (endAnchor == null && !hasEnd)
            needsCurrent = needsCurrentStart || needsCurrentEnd
        }
        if (!needsCurrent) return true
        // Pending anchors are cleared to null first so the later fill replaces them, and planning
        // stays marked not ready during the lookup.
        updateState {
            copy(
                startAnchor = startAnchor?.takeUnless { it.source == com.example.tripforfun.TripAnchorSource.PENDING_CURRENT },
                endAnchor = endAnchor?.takeUnless { it.source == com.example.tripforfun.TripAnchorSource.PENDING_CURRENT },
                isAnchorsReadyForPlanning = false,
            )
        }
        val current = withContext(Dispatchers.IO) { resolveTripArchitectCurrentLocation(appContext) }
        updateState {
            // Only null sides are filled from the state as it is now, so an anchor set during the
            // lookup is kept. If both sides were missing, start and end get the same location.
            copy(
                startAnchor = startAnchor ?: current,
                endAnchor = endAnchor ?: current,
                isAnchorsReadyForPlanning = (startAnchor ?: current) != null && (endAnchor ?: current) != null,
            )
        }
        // When this is false, at least one anchor is still null.
        return current != null
    }

    // Uses the current location for missing anchors in the preview, if it can be resolved.
    private suspend fun PipelineContext<TripArchitectUiState, TripArchitectIntent, TripArchitectAction>.resolveCurrentAnchorForPreview() {
        var needsCurrent = false
        withState {
            needsCurrent = startAnchor == null || endAnchor == null
        }
        if (!needsCurrent) return
        // Pending anchors count as set here, and a failed lookup leaves the state unchanged.
        val current = withContext(Dispatchers.IO) { resolveTripArchitectCurrentLocation(appContext) } ?: return
        updateState {
            copy(
                startAnchor = startAnchor ?: current,
                endAnchor = endAnchor ?: current,
            )
        }
    }
}
