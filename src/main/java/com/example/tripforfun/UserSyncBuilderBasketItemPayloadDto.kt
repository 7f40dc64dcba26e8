/*
 * Holds one basket item as a kotlinx.serialization data class, with nested summaries and POI ids
 * kept as plain String fields.
 */
package com.example.tripforfun

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be missing from input. itemId, sourceType, displayMode, savedAtMs
 * and dedupeKey have none, so decoding fails without them.
 */
@Serializable
data class UserSyncBuilderBasketItemPayloadDto(
    val ver: Int = 1,
    val itemId: String,
    val ownerUserId: String? = null,
    val sourceType: String,
    val sourceId: String? = null,
    val sourceTripId: String? = null,
    val sourceSegmentId: String? = null,
    val sourcePoiIdsJson: String? = null,
    val title: String? = null,
    val subtitle: String? = null,
    val displayMode: String,
    val geometrySummaryJson: String? = null,
    val metadataSummaryJson: String? = null,
    val savedAtMs: Long,
    val pinned: Boolean = false,
    val dedupeKey: String
)
