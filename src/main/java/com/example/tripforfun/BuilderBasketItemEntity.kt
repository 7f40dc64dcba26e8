/*
 * Describes one saved basket item as a flat record keyed by itemId, holding its source references,
 * optional titles, JSON-encoded summaries, save time, pin flag and dedupe key.
 */
package com.example.tripforfun

import androidx.room.PrimaryKey

data class BuilderBasketItemEntity(
    @PrimaryKey val itemId: String,
    val ownerUserId: String? = null,
    val sourceType: String,
    val sourceId: String? = null,
    val sourceTripId: String? = null,
    val sourceSegmentId: String? = null,
    val sourcePoiIdsJson: String? = null,
    val title: String? = null,
    val subtitle: String? = null,
    val displayMode: String = "FULL_TRACK",
    val geometrySummaryJson: String? = null,
    val metadataSummaryJson: String? = null,
    val savedAt: Long,
    val pinned: Boolean = false,
    val dedupeKey: String
)
