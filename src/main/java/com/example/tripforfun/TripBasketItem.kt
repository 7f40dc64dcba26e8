/*
 * Holds one saved basket entry: its origin, how it is shown and used, and optional geometry and
 * metadata summaries, all serializable with kotlinx.serialization.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

@Serializable
data class TripBasketItem(
    val itemId: String,
    val sourceType: TripBasketSourceType,
    val sourceTripId: String? = null,
    val sourceSegmentId: String? = null,
    val sourcePoiIds: List<String> = emptyList(),
    val displayMode: DisplayMode = DisplayMode.FULL_TRACK,
    val usageMode: BasketItemUsageMode = BasketItemUsageMode.TRACK_AND_POI,
    val geometrySummary: GeometrySummary? = null,
    val metadataSummary: BuilderMetadataSummary = BuilderMetadataSummary(),
    val savedAt: Long
) {
    /**
     * True only when usageMode is not TRACK_ONLY and the item either shows as POI_ONLY or comes
     * from a ZONE or WALK_COLLECTION source; for example, a TRIP item in the default FULL_TRACK
     * mode yields false.
     */
    val canSeedWalkCollection: Boolean
        get() = usageMode != BasketItemUsageMode.TRACK_ONLY &&
            (
                displayMode == DisplayMode.POI_ONLY ||
                    sourceType == TripBasketSourceType.ZONE ||
                    sourceType == TripBasketSourceType.WALK_COLLECTION
                )
}
