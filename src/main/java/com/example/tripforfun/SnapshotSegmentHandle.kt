/*
 * Builds a callback that copies the track points and the active segment handle into the shared
 * refs. With no trip info it stores an empty list.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal fun snapshotSegmentHandle(
    points: Ref.ObjectRef<List<GeoPoint>>,
    handle: Ref.ObjectRef<FeedTripSegmentHandle>,
): suspend (FeedTripDetailUiState) -> Unit = { state ->
    points.element = state.tripInfo?.trackPoints ?: emptyList()
    handle.element = state.activeSegmentHandle
}
