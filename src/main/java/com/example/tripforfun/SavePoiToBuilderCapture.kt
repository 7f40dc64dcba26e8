/*
 * Copies the trip, the POI at the given index and the saving flag from state into refs; an
 * out-of-range index or missing trip info gives a null POI.
 */
package com.example.tripforfun

import kotlin.jvm.internal.Ref

internal suspend fun savePoiToBuilderCapture(
    state: FeedTripDetailUiState,
    trip: Ref.ObjectRef<RemoteTrip>,
    poi: Ref.ObjectRef<PoiPoint>,
    index: Int,
    alreadySaving: Ref.BooleanRef
) {
    trip.element = state.remoteTrip
    poi.element = state.tripInfo?.pois?.getOrNull(index)
    alreadySaving.element = state.isSavingPoiToBuilder
}
