/*
 * Converts a public feed place into the entity row written when the place is saved.
 */
package com.example.tripforfun

/**
 * Feed id becomes placeId, and the caller supplies savedAt. Category and tags are kept by their
 * name property, with tags joined by "|", so tags named A and B become "A|B".
 */
internal fun PublicPlaceFeedItem.toEntity(savedAt: Long): SavedPublicPlaceEntity = SavedPublicPlaceEntity(
    placeId = id,
    sourceTripId = sourceTripId,
    sourcePoiId = sourcePoiId,
    title = title,
    description = description,
    authorName = authorName,
    authorUserId = authorUserId,
    sourceTripTitle = sourceTripTitle,
    lat = lat,
    lon = lon,
    imageUrl = imageUrl,
    primaryCategory = primaryCategory.name,
    tagsText = tags.joinToString(separator = "|") { it.name },
    createdAtMillis = createdAtMillis,
    savedAt = savedAt
)
