/*
 * Describes one serializable plan-draft input item: the trip, segment and POIs it comes from, how
 * it is displayed and used, and when it was saved.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * When kotlinx.serialization decodes this class, only itemId, sourceType and savedAt must be
 * present; every other property takes its default when it is missing.
 */
@Serializable
data class PlanDraftInputItemDto(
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
)
